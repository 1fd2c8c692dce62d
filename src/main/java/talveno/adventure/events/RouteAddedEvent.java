package talveno.adventure.events;

/**
 * Posted when a route has been added at the end of the current adventure's routes.
 */
public class RouteAddedEvent {

}
