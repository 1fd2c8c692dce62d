/*
 * Holds one latitude and longitude pair as an immutable Coordinate and prints it as two
 * six-decimal numbers.
 */
package talveno.minecraft.core;

import java.util.Locale;

public class CoordinateImpl implements Coordinate {

    private final double latitude;
    private final double longitude;

    public CoordinateImpl(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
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
        // Locale.ROOT keeps a dot as decimal mark, for example -33.8688, 151.2093 prints
        // "-33.868800,151.209300".
        return String.format(Locale.ROOT, "%.6f,%.6f", latitude, longitude);
    }
}
