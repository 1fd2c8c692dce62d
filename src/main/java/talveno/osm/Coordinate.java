package talveno.osm;

/**
 * A point on the earth in degrees, latitude first.
 */
public interface Coordinate {

    double getLatitude();

    double getLongitude();

    /**
     * Great-circle (haversine) distance in metres on a sphere of radius Geography.EARTH_RADIUS_METRES.
     */
    default double distanceInMetres(Coordinate other) {
        double lat1 = Math.toRadians(getLatitude());
        double lat2 = Math.toRadians(other.getLatitude());
        double sinLat = Math.sin((lat2 - lat1) / 2);
        double sinLng = Math.sin(Math.toRadians(other.getLongitude() - getLongitude()) / 2);
        double a = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLng * sinLng;
        return 2 * Geography.EARTH_RADIUS_METRES * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
