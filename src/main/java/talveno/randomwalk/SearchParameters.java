package talveno.randomwalk;

import talveno.osm.Location;

/**
 * What a random-walk search asks for. Walks are accepted within LENGTH_TOLERANCE of the length, so
 * 5000 m gives walks of 4500 to 5500 m. A search is a round walk unless an end location is given.
 */
public class SearchParameters {
    private static final double LENGTH_TOLERANCE = 0.1;

    private int length;
    private boolean cycling;
    private boolean nightTime;
    private boolean finishAtHome;
    private Location startLocation;
    private Location endLocation;

    /**
     * Metres.
     */
    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getMinLength() {
        return (int) Math.round(length * (1 - LENGTH_TOLERANCE));
    }

    public int getMaxLength() {
        return (int) Math.round(length * (1 + LENGTH_TOLERANCE));
    }

    public boolean isCycling() {
        return cycling;
    }

    public void setCycling(boolean cycling) {
        this.cycling = cycling;
    }

    public boolean isNightTime() {
        return nightTime;
    }

    public void setNightTime(boolean nightTime) {
        this.nightTime = nightTime;
    }

    /**
     * False unless set: the walk then ends where it started.
     */
    public boolean isFinishAtHome() {
        return finishAtHome;
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(Location startLocation) {
        this.startLocation = startLocation;
    }

    /**
     * Null unless set.
     */
    public Location getEndLocation() {
        return endLocation;
    }

    public boolean isAToB() {
        return endLocation != null;
    }

    /**
     * The start location's latitude, 0 while there is no start.
     */
    public double getLatitude() {
        return startLocation == null ? 0 : startLocation.getLatitude();
    }

    /**
     * The start location's longitude, 0 while there is no start.
     */
    public double getLongitude() {
        return startLocation == null ? 0 : startLocation.getLongitude();
    }
}
