package talveno.osm.mappanel;

/**
 * Told, on the Swing thread, after the map's position or zoom has changed.
 */
public interface NavigationListener {
    void locationChanged(NavigationLocation navigationLocation);
}
