/*
 * Converts spans between degrees and metres on a sphere, scaling longitude by the cosine of the
 * latitude.
 */
package talveno.osm;

/**
 * Converts differences in degrees to metres on a spherical earth.
 */
public final class Geography {

    public static final double EARTH_RADIUS_METRES = 6371000.0;

    private Geography() {
    }

    public static double latitudeToMetres(double latitudeDegrees) {
        return Math.toRadians(latitudeDegrees) * EARTH_RADIUS_METRES;
    }

    public static double longitudeToMetres(double longitudeDegrees, double atLatitudeDegrees) {
        // At latitude 60 the cosine is 0.5, so one degree of longitude is about 55.6 km instead of
        // 111.2 km.
        return latitudeToMetres(longitudeDegrees) * Math.cos(Math.toRadians(atLatitudeDegrees));
    }

    static double metresToLatitude(double metres) {
        return Math.toDegrees(metres / EARTH_RADIUS_METRES);
    }

    static double metresToLongitude(double metres, double atLatitudeDegrees) {
        return metresToLatitude(metres) / Math.cos(Math.toRadians(atLatitudeDegrees));
    }
}
