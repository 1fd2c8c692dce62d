package talveno.osm;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One directed edge of the street graph: the part of an OpenStreetMap way between two vertices.
 * Both directions of a way and all its pieces share the way's id, so streets keep identity
 * equality.
 */
public class Street {

    private static final Set<String> PAVED_SURFACES = Set.of("paved", "asphalt", "concrete", "concrete:plates",
            "concrete:lanes", "paving_stones", "sett", "cobblestone", "chipseal", "metal");
    private static final Set<String> PAVED_HIGHWAYS = Set.of("motorway", "motorway_link", "trunk", "trunk_link",
            "primary", "primary_link", "secondary", "secondary_link", "tertiary", "tertiary_link", "unclassified",
            "residential", "living_street", "service", "cycleway", "pedestrian", "footway", "steps");
    private static final Set<String> PERMITTED = Set.of("yes", "designated", "permissive");

    private final String id;
    private final Location start;
    private final Location end;
    private final List<Location> allLocations;
    private final Map<String, String> tags;
    private String highwayTag;

    /**
     * @param id the way id; null gives a new custom id
     * @param allLocations every node in order, start and end included
     * @param tags the way's tags, shared and not copied; null means none
     */
    public Street(String id, Location start, Location end, List<Location> allLocations, Map<String, String> tags) {
        this.id = id == null ? Location.newCustomID() : id;
        this.start = start;
        this.end = end;
        this.allLocations = allLocations;
        this.tags = tags == null ? Collections.emptyMap() : tags;
        this.highwayTag = getTagValue("highway");
    }

    public String getId() {
        return id;
    }

    /**
     * "" when the way has no name.
     */
    public String getName() {
        return getTagValue("name");
    }

    public Location getStart() {
        return start;
    }

    public Location getEnd() {
        return end;
    }

    public List<Location> getAllLocations() {
        return allLocations;
    }

    /**
     * "" when the way has no highway tag.
     */
    public String getHighwayTag() {
        return highwayTag;
    }

    public void setHighwayTag(String highwayTag) {
        this.highwayTag = highwayTag;
    }

    /**
     * The kind of way in words, for example "Motorway link" or, for a waterway, "Stream".
     */
    public String getHighwayDescription() {
        String kind = highwayTag.isEmpty() ? getTagValue("waterway") : highwayTag;
        if (kind.isEmpty()) {
            return "Unknown way";
        }
        return Character.toUpperCase(kind.charAt(0)) + kind.substring(1).replace('_', ' ');
    }

    /**
     * The sum of the distances between consecutive locations.
     */
    public double getLengthInMetres() {
        double length = 0;
        for (int i = 1; i < allLocations.size(); i++) {
            length += allLocations.get(i - 1).distance(allLocations.get(i));
        }
        return length;
    }

    /**
     * "" when the tag is absent, never null.
     */
    public String getTagValue(String key) {
        return tags.getOrDefault(key, "");
    }

    public Map<String, String> getTags() {
        return tags;
    }

    /**
     * Judged by the surface tag, else by the track type, else by the kind of highway.
     */
    public boolean isPaved() {
        String surface = getTagValue("surface");
        if (!surface.isEmpty()) {
            return PAVED_SURFACES.contains(surface);
        }
        String trackType = getTagValue("tracktype");
        if (!trackType.isEmpty()) {
            return trackType.equals("grade1");
        }
        return PAVED_HIGHWAYS.contains(highwayTag);
    }

    public boolean isWaterway() {
        return !getTagValue("waterway").isEmpty();
    }

    /**
     * False for access=no or private, unless foot or bicycle access is granted.
     */
    public boolean isPublicAccess() {
        String access = getTagValue("access");
        if (!access.equals("no") && !access.equals("private")) {
            return true;
        }
        return PERMITTED.contains(getTagValue("foot")) || PERMITTED.contains(getTagValue("bicycle"));
    }

    @Override
    public String toString() {
        String name = getName().isEmpty() ? getHighwayDescription() : getName();
        return "Street " + id + " " + name + " (" + start.getOpenStreetMapID() + " to " + end.getOpenStreetMapID() + ")";
    }
}
