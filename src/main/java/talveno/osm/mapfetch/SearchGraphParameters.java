package talveno.osm.mapfetch;

/**
 * What a random-walk search keeps of the street graph: the start (longitude first), the length in
 * metres, cycling and night time, and for an A-to-B search the end (0, 0 when there is none).
 */
public class SearchGraphParameters {

    private final double longitude;
    private final double latitude;
    private final int lengthInMetres;
    private final boolean cycling;
    private final boolean nightTime;
    private final double endLongitude;
    private final double endLatitude;

    public SearchGraphParameters(double longitude, double latitude, int lengthInMetres, boolean cycling,
                                 boolean nightTime, double endLongitude, double endLatitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.lengthInMetres = lengthInMetres;
        this.cycling = cycling;
        this.nightTime = nightTime;
        this.endLongitude = endLongitude;
        this.endLatitude = endLatitude;
    }

    public int getLengthInMetres() {
        return lengthInMetres;
    }

    public boolean isCycling() {
        return cycling;
    }

    public boolean isNightTime() {
        return nightTime;
    }

    /**
     * True when an end was given, that is when the end is not (0, 0).
     */
    public boolean isAtoB() {
        return endLongitude != 0 || endLatitude != 0;
    }

    /**
     * Nothing asks for every highway yet, so motorway-class ways are always left out of a circular
     * search.
     */
    public boolean isIncludeAllHighways() {
        return false;
    }
}
