/*
 * Converts coordinates and geographic rectangles between the talveno.minecraft.core and
 * talveno.osm packages by copying each field into a new object of the other package's type.
 */
package talveno.minecraft.terrain3d;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;

public class Translate {

    public static Coordinate toOsm(talveno.minecraft.core.Coordinate coordinate) {
        return new CoordinateImpl(coordinate.getLatitude(), coordinate.getLongitude());
    }

    /**
     * Latitude, longitude, width and height are passed positionally in that order, the same order
     * fromOsm uses for the reverse conversion.
     */
    public static GeoRectangle toOsm(talveno.minecraft.core.GeoRectangle geoRectangle) {
        return new GeoRectangle(geoRectangle.getLatitude(), geoRectangle.getLongitude(), geoRectangle.getWidth(), geoRectangle.getHeight());
    }

    public static talveno.minecraft.core.Coordinate fromOsm(Coordinate coordinate) {
        return new talveno.minecraft.core.CoordinateImpl(coordinate.getLatitude(), coordinate.getLongitude());
    }

    public static talveno.minecraft.core.GeoRectangle fromOsm(GeoRectangle geoRectangle) {
        return new talveno.minecraft.core.GeoRectangle(geoRectangle.getLatitude(), geoRectangle.getLongitude(), geoRectangle.getWidth(), geoRectangle.getHeight());
    }
}
