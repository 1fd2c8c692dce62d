package talveno.osm.elevation;

/**
 * A set of downloaded elevations, as handed to {@link ElevationsListener}. The listeners only
 * use it as a signal, so it carries no data.
 */
public class ElevationData {
}
