/*
 * Describes a box of latitude and longitude by its south-west corner and two spans; getBoundingBox
 * builds one from any set of points, and the corner and edge getters recover the north and east
 * edges by adding the spans to the south-west corner.
 */
package talveno.minecraft.core;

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
     * The smallest box that holds all the coordinates.
     */
    public static GeoRectangle getBoundingBox(Coordinate... coordinates) {
        // Opposite infinities let the first coordinate set every edge; with no coordinates the
        // result has latitude +∞ and both spans -∞.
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
        // Points (-33.9, 151.0) and (-33.8, 151.1) give latitude -33.9, longitude 151.0 and spans
        // of about 0.1.
        return new GeoRectangle(south, west, east - west, north - south);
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
        // East edge, since width is a span of longitude.
        return longitude + width;
    }

    public double getMaxY() {
        // North edge, since height is a span of latitude.
        return latitude + height;
    }

    public Coordinate getTopLeft() {
        // Top means north, so the latitude is getMaxY().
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

    /**
     * The four edges, for example "south -33.900000, west 151.000000, north -33.800000, east 151.100000".
     */
    public String printBoundingBox() {
        return String.format(Locale.ROOT, "south %.6f, west %.6f, north %.6f, east %.6f",
                latitude, longitude, getMaxY(), getMaxX());
    }

    @Override
    public String toString() {
        // Reuses the four-edge text of printBoundingBox inside a labelled wrapper.
        return "GeoRectangle[" + printBoundingBox() + "]";
    }
}
