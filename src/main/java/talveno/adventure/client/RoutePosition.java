package talveno.adventure.client;

import talveno.osm.Location;

/**
 * A point along a route: the index of its street in the walk's edge list and the location there.
 */
public class RoutePosition {
    private final int edgeIndex;
    private final Location location;

    public RoutePosition(int edgeIndex, Location location) {
        this.edgeIndex = edgeIndex;
        this.location = location;
    }

    public int getEdgeIndex() {
        return edgeIndex;
    }

    public Location getLocation() {
        return location;
    }
}
