package talveno.adventure;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.mappanel.NavigationLocation;

/**
 * Collection of common map locations as well as some useful methods/functions for working with locations.
 */
public class CommonLocations
{
    public static final double LOFTUS_LAT = -34.0436;
    public static final double LOFTUS_LNG = 151.048;
    /**
     * Used as the starting view when no last location has been saved.
     */
    public static final NavigationLocation WHOLE_WORLD = new NavigationLocation(60.0, -120.0, 3);

    public static final Coordinate HURSTVILLE = new CoordinateImpl(-33.9673, 151.1025);
    public static final Coordinate ST_LEONARDS = new CoordinateImpl(-33.8235, 151.1943);
    public static final Coordinate MUSWELLBROOK = new CoordinateImpl(-32.2615, 150.8859);
    public static final Coordinate MAITLAND = new CoordinateImpl(-32.738, 151.5523);
    public static final Coordinate GOSFORD = new CoordinateImpl(-33.4305, 151.3388);
    public static final Coordinate NEWCASTLE = new CoordinateImpl(-32.9158, 151.7446);
    public static final Coordinate ADAMSTOWN = new CoordinateImpl(-32.934, 151.7202);
    public static final Coordinate OUR_HOUSE = new CoordinateImpl(-34.053274, 151.034458);

    /**
     * Boolean function that checks whether the input coordinates are in any location of NSW in Australia.
     * Returns true if the coordinates are in NSW and false otherwise.
     */
    public static boolean isInNsw(Coordinate coordinate)
    {
        // Each check is a latitude/longitude rectangle with strict bounds, so a point exactly on
        // an edge is outside. The rectangles overlap: latitude -28.7, longitude 152 passes both
        // isInNsw and isInQueensland.
        return coordinate.getLongitude() > 141 &&
                coordinate.getLongitude() < 154 &&
                coordinate.getLatitude() > -37.5 &&
                coordinate.getLatitude() < -28.2;
    }

    /**
     * Boolean function that checks whether the input coordinates are in Tasmania in Australia.
     * Returns true if the coordinates are in Tasmania.
     */
    public static boolean isInTasmania(Coordinate coordinate)
    {
        return coordinate.getLongitude() > 143.5 &&
                coordinate.getLongitude() < 149 &&
                coordinate.getLatitude() > -44 &&
                coordinate.getLatitude() < -39.2;
    }

    /**
     * Boolean function that checks whether the input coordinates are in Queensland in Australia .
     * Returns true if the coordinates are in Queensland.
     */
    public static boolean isInQueensland(Coordinate coordinate)
    {
        return coordinate.getLongitude() > 138 &&
                coordinate.getLongitude() < 154 &&
                coordinate.getLatitude() > -29.2 &&
                coordinate.getLatitude() < -10;
    }

    /**
     * Boolean function that checks whether the input coordinates are in the United States of America in North America.
     * Returns true if the coordinates are in the US.
     */
    public static boolean isInUsa(Coordinate coordinate)
    {
        // A plain rectangle: any point between longitudes -170 and -66 and latitudes 24.4 and 71
        // counts.
        return coordinate.getLongitude() > -170 &&
                coordinate.getLongitude() < -66 &&
                coordinate.getLatitude() > 24.4 &&
                coordinate.getLatitude() < 71;
    }

    /**
     * Boolean function that checks whether the input coordinates are in Victoria in Australia.
     * Returns true if the coordinates are in the state of Victoria.
     */
    public static boolean isInVictoria(Coordinate coordinate)
    {
        // Unlike the checks above, these bounds are inclusive, so a point on an edge is inside.
        if (coordinate.getLongitude() < 140.9668 || coordinate.getLongitude() > 149.9780) return false;
        if (coordinate.getLatitude() < -39.1982 || coordinate.getLatitude() > -33.9809) return false;
        return true;
    }

    /**
     * Boolean function that checks whether the input coordinates are in South Australia in Australia.
     * Returns true if the coordinates are in South Australia.
     */
    public static boolean isInSouthAustralia(Coordinate coordinate)
    {
        // Shares the 140.9668 longitude edge with isInVictoria, and both are inclusive, so
        // latitude -36, longitude 140.9668 passes both checks.
        if (coordinate.getLongitude() > 140.9668 || coordinate.getLongitude() < 129.0018) return false;
        if (coordinate.getLatitude() < -38.0565 || coordinate.getLatitude() > -25.9969) return false;
        return true;
    }
}
