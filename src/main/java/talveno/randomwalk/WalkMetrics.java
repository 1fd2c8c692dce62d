package talveno.randomwalk;

import java.util.LinkedHashMap;
import java.util.Map;

import talveno.osm.Street;
import talveno.osm.Walk;

/**
 * The figures of one walk that do not depend on the user's history: its length and the segments it
 * covers for the first time, that is not already walked in either direction earlier in the walk.
 */
public class WalkMetrics {
    private final Walk walk;
    private double length;
    private final Map<Segment, Double> firstTimeSegments = new LinkedHashMap<>();

    public WalkMetrics(Walk walk) {
        this.walk = walk;
        for (Street street : walk.getEdgeList()) {
            String startID = street.getStart().getOpenStreetMapID();
            String endID = street.getEnd().getOpenStreetMapID();
            Segment segment = new Segment(street.getId(), startID, endID);
            Segment reverse = new Segment(street.getId(), endID, startID);
            if (!firstTimeSegments.containsKey(reverse)) {
                firstTimeSegments.putIfAbsent(segment, street.getLengthInMetres());
            }
            length += street.getLengthInMetres();
        }
    }

    public Walk getWalk() {
        return walk;
    }

    /**
     * Metres, repeats included.
     */
    public double getLength() {
        return length;
    }

    /**
     * Each segment covered for the first time, with its length in metres, in walking order.
     */
    public Map<Segment, Double> getFirstTimeSegments() {
        return firstTimeSegments;
    }
}
