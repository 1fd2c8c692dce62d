package talveno.adventure.events;

/**
 * Posted when map data has been added to or refreshed in the current adventure.
 */
public class MapExtendedEvent {

}
