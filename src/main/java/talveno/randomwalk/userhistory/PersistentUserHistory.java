/*
 * Keeps a per-segment walk count as a list of strings so it can be serialized, and rebuilds a
 * key-to-count map from that list on each call. addWalk parses the list, adds one per walked
 * segment and writes a fresh list back. getHistory parses it again and splits each key into its
 * three IDs to rebuild Segment objects.
 */
package talveno.randomwalk.userhistory;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import talveno.randomwalk.Segment;

// Stores how often the user has walked each segment, in a serializable string form
public class PersistentUserHistory implements Serializable {
    private static final String SEP = "@#$";
    private static final String SEGMENT_SEP = "%^&";

    // Each record is "wayID@#$startNodeID@#$endNodeID%^&count"
    private List<String> segmentCountString;

    /**
     * Starts with no records, so getHistory returns an empty map.
     */
    public PersistentUserHistory() {
        segmentCountString = new ArrayList<>();
    }

    public PersistentUserHistory(List<String> segmentCounts) {
        segmentCountString = segmentCounts;
    }

    public List<String> getSegmentCountString() {
        return segmentCountString;
    }

    public void addWalk(List<Segment> segments) {
        Map<String, Integer> segmentCount = loadSegmentCount();
        // A segment appearing twice in one walk gets two increments, e.g. an unseen segment walked
        // there and back ends at 2.
        segments.forEach(segment -> {
            String key = getKey(segment);
            Integer current = segmentCount.get(key);
            if (current == null) {
                current = 0;
            }
            int newCount = current + 1;
            segmentCount.put(key, newCount);
        });
        // Replaces the list wholesale; the new record order follows the map's iteration, not the
        // earlier order.
        segmentCountString = storeSegmentCount(segmentCount);
    }

    private Map<String, Integer> loadSegmentCount() {
        Map<String, Integer> result = new HashMap<>();
        Splitter splitter = Splitter.on(SEGMENT_SEP);
        segmentCountString.forEach(record -> {
            List<String> values = Lists.newArrayList(splitter.split(record));
            // If two records share a key the later one wins; a non-numeric count makes
            // Integer.valueOf throw NumberFormatException.
            result.put(values.get(0), Integer.valueOf(values.get(1)));
        });
        return result;
    }

    private List<String> storeSegmentCount(Map<String, Integer> segmentCount) {
        List<String> result = new ArrayList<>();
        segmentCount.entrySet()
            .forEach(entry -> result.add(entry.getKey() + SEGMENT_SEP + entry.getValue()));
        return result;
    }

    private String getKey(Segment segment) {
        return segment.getWayID() + SEP + segment.getStartNodeID() + SEP + segment.getEndNodeID();
    }

    public Map<Segment, Integer> getHistory() {
        Map<String, Integer> history = loadSegmentCount();
        Map<Segment, Integer> result = new HashMap<>();
        Splitter splitter = Splitter.on(SEP);
        history.entrySet()
                .forEach(entry -> {
                    List<String> values = Lists.newArrayList(splitter.split(entry.getKey()));
                    // Indexes 0, 1 and 2 are the way, start node and end node IDs, in the order
                    // getKey joined them.
                    result.put(new Segment(values.get(0), values.get(1), values.get(2)), entry.getValue());
                });
        return result;
    }
}
