package talveno.osm.mappanel;

/**
 * Web Mercator arithmetic of the OSM slippy-map scheme. A tile number counts tiles from the
 * north-west corner of the world (longitude -180, latitude about 85.05); the world is 2^zoom
 * tiles wide and high, and a tile is 256 pixels square.
 */
public class TileGeometry {
    static final int TILE_SIZE = 256;

    /**
     * The pixel offset of (longitude, latitude) from the north-west corner of origin, at origin's
     * zoom. Note that longitude comes first.
     */
    public Point getPoint(NavigationLocation origin, double longitude, double latitude) {
        int zoom = origin.getZoom();
        double x = (tileX(longitude, zoom) - tileX(origin.getLongitude(), zoom)) * TILE_SIZE;
        double y = (tileY(latitude, zoom) - tileY(origin.getLatitude(), zoom)) * TILE_SIZE;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /**
     * The tile column, with its fraction, that holds the longitude at this zoom.
     */
    public static double tileX(double longitude, int zoom) {
        return (longitude + 180.0) / 360.0 * (1L << zoom);
    }

    /**
     * The tile row, with its fraction, that holds the latitude at this zoom.
     */
    public static double tileY(double latitude, int zoom) {
        double phi = Math.toRadians(latitude);
        return (1.0 - Math.log(Math.tan(phi) + 1.0 / Math.cos(phi)) / Math.PI) / 2.0 * (1L << zoom);
    }

    /**
     * The longitude at a (fractional) tile column; the inverse of tileX.
     */
    public static double longitude(double tileX, int zoom) {
        return tileX / (1L << zoom) * 360.0 - 180.0;
    }

    /**
     * The latitude at a (fractional) tile row; the inverse of tileY.
     */
    public static double latitude(double tileY, int zoom) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * tileY / (1L << zoom)))));
    }
}
