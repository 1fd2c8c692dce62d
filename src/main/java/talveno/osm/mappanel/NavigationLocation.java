package talveno.osm.mappanel;

/**
 * A view of the map: the latitude and longitude of its north-west (top-left) corner and its OSM
 * zoom level.
 */
public final class NavigationLocation {
    private final double latitude;
    private final double longitude;
    private final int zoom;

    public NavigationLocation(double latitude, double longitude, int zoom) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getZoom() {
        return zoom;
    }
}
