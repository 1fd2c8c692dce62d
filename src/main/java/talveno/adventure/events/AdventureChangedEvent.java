package talveno.adventure.events;

/**
 * Posted when the current adventure or one of its routes changes.
 */
public class AdventureChangedEvent {

}
