package talveno.adventure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import talveno.osm.Location;
import talveno.osm.Street;

/**
 * The tagged locations of an adventure's map data, indexed by tag. A way that is not part of the
 * street graph, such as a camp ground's area, is indexed at one location in its middle.
 */
public class PointsOfInterest {

    private final Map<OsmTag, List<Location>> locationIndex = new HashMap<>();

    public PointsOfInterest() {
    }

    public PointsOfInterest(Collection<Location> allLocations, StreetMap streetMap, Collection<Street> nonGraphWays) {
        for (Location location : allLocations) {
            if (location.getTags() != null) {
                for (String[] tag : location.getTags()) {
                    add(tag[0], tag[1], location);
                }
            }
        }
        for (Street way : nonGraphWays) {
            if (way.getTags().isEmpty() || way.getAllLocations().isEmpty()) continue;
            Location centre = getCentre(way.getAllLocations());
            for (Map.Entry<String, String> tag : way.getTags().entrySet()) {
                centre.addTag(tag.getKey(), tag.getValue());
                add(tag.getKey(), tag.getValue(), centre);
            }
        }
    }

    /**
     * The locations tagged key=value; empty when there are none.
     */
    public Collection<Location> getAllMatchingLocations(String key, String value) {
        List<Location> result = locationIndex.get(new OsmTag(key, value));
        return result == null ? Collections.emptyList() : Collections.unmodifiableList(result);
    }

    public Map<OsmTag, List<Location>> getLocationIndex() {
        return Collections.unmodifiableMap(locationIndex);
    }

    private void add(String key, String value, Location location) {
        locationIndex.computeIfAbsent(new OsmTag(key, value), tag -> new ArrayList<>()).add(location);
    }

    private static Location getCentre(List<Location> locations) {
        double latitude = 0;
        double longitude = 0;
        for (Location location : locations) {
            latitude += location.getLatitude();
            longitude += location.getLongitude();
        }
        return new Location(latitude / locations.size(), longitude / locations.size());
    }

    /**
     * One OpenStreetMap tag, a key and a value.
     */
    public static class OsmTag {
        private final String key;
        private final String value;

        public OsmTag(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof OsmTag tag && Objects.equals(key, tag.key) && Objects.equals(value, tag.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, value);
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }
}
