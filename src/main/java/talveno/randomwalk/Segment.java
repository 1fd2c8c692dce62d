package talveno.randomwalk;

import java.util.Objects;

/**
 * One walked piece of a way: the way id and the OpenStreetMap ids of its start and end nodes. The
 * direction counts, so (way, A, B) and (way, B, A) are two segments.
 */
public final class Segment {
    private final String wayID;
    private final String startNodeID;
    private final String endNodeID;

    public Segment(String wayID, String startNodeID, String endNodeID) {
        this.wayID = wayID;
        this.startNodeID = startNodeID;
        this.endNodeID = endNodeID;
    }

    public String getWayID() {
        return wayID;
    }

    public String getStartNodeID() {
        return startNodeID;
    }

    public String getEndNodeID() {
        return endNodeID;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Segment)) {
            return false;
        }
        Segment other = (Segment) o;
        return Objects.equals(wayID, other.wayID) && Objects.equals(startNodeID, other.startNodeID)
                && Objects.equals(endNodeID, other.endNodeID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(wayID, startNodeID, endNodeID);
    }

    @Override
    public String toString() {
        return "Segment " + wayID + " (" + startNodeID + " to " + endNodeID + ")";
    }
}
