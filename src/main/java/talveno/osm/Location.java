package talveno.osm;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A map node: a coordinate with an OpenStreetMap id, tags and an elevation. Locations are graph
 * vertices and keep identity equality: two nodes at the same point are still two vertices.
 */
public class Location extends CoordinateImpl {

    public static final int ELEVATION_UNKNOWN = -1;

    private String id;
    private List<String[]> tags;
    private int elevation = ELEVATION_UNKNOWN;

    public Location(double latitude, double longitude) {
        super(latitude, longitude);
    }

    /**
     * Custom ids start with "C". One that was never set gets a fresh random one, so it cannot
     * collide with the custom ids of a saved adventure.
     */
    public static String newCustomID() {
        return "C" + UUID.randomUUID();
    }

    /**
     * A location whose id was never set is given a new custom id on first request.
     */
    public String getOpenStreetMapID() {
        if (id == null) {
            id = newCustomID();
        }
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public void addTag(String key, String value) {
        if (tags == null) {
            tags = new ArrayList<>(2);
        }
        tags.add(new String[]{key, value});
    }

    /**
     * Each entry is {key, value}; null while the location has no tags.
     */
    public List<String[]> getTags() {
        return tags;
    }

    /**
     * The value of the first tag with this key, or null when there is none.
     */
    public String getTagValue(String key) {
        if (tags != null) {
            for (String[] tag : tags) {
                if (tag[0].equals(key)) {
                    return tag[1];
                }
            }
        }
        return null;
    }

    /**
     * As getTagValue, but "" when there is no such tag.
     */
    public String getTagString(String key) {
        String value = getTagValue(key);
        return value == null ? "" : value;
    }

    /**
     * Metres; negative means unknown.
     */
    public int getElevation() {
        return elevation;
    }

    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

    /**
     * Distance in metres.
     */
    public double distance(Coordinate other) {
        return distanceInMetres(other);
    }

    @Override
    public String toString() {
        return "Location " + id + " (" + super.toString() + ")";
    }
}
