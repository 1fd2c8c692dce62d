package talveno.adventure.events;

/**
 * Posted when a route has been removed from the current adventure.
 */
public class RouteDeletedEvent {

}
