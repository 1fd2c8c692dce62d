package talveno.osm;

import java.util.Locale;

/**
 * An immutable box in degrees: latitude is the south edge, longitude the west edge, width the
 * span of longitude and height the span of latitude.
 */
public class GeoRectangle {

    private final double latitude;
    private final double longitude;
    private final double width;
    private final double height;

    public GeoRectangle(double latitude, double longitude, double width, double height) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.width = width;
        this.height = height;
    }

    /**
     * The smallest box that holds all the coordinates, given in any order.
     */
    public static GeoRectangle getBoundingBox(Coordinate... coordinates) {
        double south = Double.POSITIVE_INFINITY;
        double west = Double.POSITIVE_INFINITY;
        double north = Double.NEGATIVE_INFINITY;
        double east = Double.NEGATIVE_INFINITY;
        for (Coordinate coordinate : coordinates) {
            south = Math.min(south, coordinate.getLatitude());
            north = Math.max(north, coordinate.getLatitude());
            west = Math.min(west, coordinate.getLongitude());
            east = Math.max(east, coordinate.getLongitude());
        }
        return new GeoRectangle(south, west, east - west, north - south);
    }

    /**
     * A square box, metres along each side, centred on the point.
     */
    public static GeoRectangle getBoundingBoxFromCentre(double latitude, double longitude, double metres) {
        double height = Geography.metresToLatitude(metres);
        double width = Geography.metresToLongitude(metres, latitude);
        return new GeoRectangle(latitude - height / 2, longitude - width / 2, width, height);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getMaxX() {
        return longitude + width;
    }

    public double getMaxY() {
        return latitude + height;
    }

    public Coordinate getTopLeft() {
        return new CoordinateImpl(getMaxY(), longitude);
    }

    public Coordinate getTopRight() {
        return new CoordinateImpl(getMaxY(), getMaxX());
    }

    public Coordinate getBottomLeft() {
        return new CoordinateImpl(latitude, longitude);
    }

    public Coordinate getBottomRight() {
        return new CoordinateImpl(latitude, getMaxX());
    }

    public Coordinate getCentreCoordinate() {
        return new CoordinateImpl(latitude + height / 2, longitude + width / 2);
    }

    /**
     * The west and north edges are inside, the east and south edges outside, so that a grid
     * indexed from the north-west corner never gets an index equal to its size.
     */
    public boolean contains(Coordinate coordinate) {
        return coordinate.getLongitude() >= longitude && coordinate.getLongitude() < getMaxX()
                && coordinate.getLatitude() > latitude && coordinate.getLatitude() <= getMaxY();
    }

    public boolean intersects(GeoRectangle other) {
        return longitude < other.getMaxX() && other.getLongitude() < getMaxX()
                && latitude < other.getMaxY() && other.getLatitude() < getMaxY();
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "GeoRectangle[south=%.6f, west=%.6f, north=%.6f, east=%.6f]",
                latitude, longitude, getMaxY(), getMaxX());
    }
}
