/*
 * Holds a fixed latitude and longitude in degrees, built from two numbers, from another coordinate
 * or by parsing text; distance comes from the Coordinate default method.
 */
package talveno.osm;

import java.util.Locale;

/**
 * An immutable coordinate. Bookmarks store it with Gson, so the two fields are the stored format.
 */
public class CoordinateImpl implements Coordinate {

    private final double latitude;
    private final double longitude;

    public CoordinateImpl(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public CoordinateImpl(Coordinate other) {
        this(other.getLatitude(), other.getLongitude());
    }

    /**
     * Parses "latitude,longitude", for example "-33.86, 151.2".
     */
    public static CoordinateImpl fromCommaString(String text) {
        // Any count of commas other than one is rejected, and a blank part, as in ",5", makes
        // parseDouble throw NumberFormatException.
        String[] parts = text.split(",");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Expected latitude,longitude: " + text);
        }
        return new CoordinateImpl(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps a dot as the decimal separator, so "-33.86, 151.2" prints as
        // "-33.860000,151.200000", which fromCommaString reads back.
        return String.format(Locale.ROOT, "%.6f,%.6f", latitude, longitude);
    }
}
