package talveno.adventure.events;

/**
 * Posted when elevation data has been downloaded, so views can refresh their elevations.
 */
public class ElevationsDownloadEvent {

}
