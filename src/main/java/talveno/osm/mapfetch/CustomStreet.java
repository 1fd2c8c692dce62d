package talveno.osm.mapfetch;

import java.util.List;

import talveno.osm.Location;

/**
 * A street the user made, as read back from a saved adventure. Its id starts with "C" or "-"; the
 * start and end ids may be OpenStreetMap node ids or custom ids. The locations hold every node,
 * start and end included.
 */
public class CustomStreet {

    private String id;
    private String startId;
    private String endId;
    private String name;
    private String highway;
    private List<Location> locations;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStartId() {
        return startId;
    }

    public void setStartId(String startId) {
        this.startId = startId;
    }

    public String getEndId() {
        return endId;
    }

    public void setEndId(String endId) {
        this.endId = endId;
    }

    /**
     * Null when the saved file did not hold one.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The highway tag; null when the saved file did not hold one.
     */
    public String getHighway() {
        return highway;
    }

    public void setHighway(String highway) {
        this.highway = highway;
    }

    public List<Location> getLocations() {
        return locations;
    }

    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }
}
