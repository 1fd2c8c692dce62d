package talveno.adventure.events;

/**
 * Posted when the main window has been closed and the application should end.
 */
public class ApplicationShutdownEvent {

}
