package talveno.randomwalk.selection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import talveno.osm.Walk;
import talveno.randomwalk.Segment;
import talveno.randomwalk.WalkMetrics;
import talveno.randomwalk.userhistory.PersistentUserHistory;

/**
 * Ranks walks by the percentage of their length that is new, that is covered for the first time in
 * the walk, walked (either way) fewer than threshold times in the history and on no way of the
 * previous walks, and picks one at random from the best TOP_PERCENTAGE of the ranks.
 */
public class SimplePercentageSelector {
    private static final double TOP_PERCENTAGE = 10;

    private final Random random = new Random();

    /**
     * @param history null when nothing has been recorded
     * @param previousWalks the way ids of the walks already chosen
     * @throws IllegalArgumentException when there is no walk to choose from
     */
    public Walk selectWalkByRank(List<WalkMetrics> walkMetrics, int threshold, PersistentUserHistory history,
                                 Set<String> previousWalks) {
        if (walkMetrics.isEmpty()) {
            throw new IllegalArgumentException("No walks were found to choose from");
        }
        Map<Segment, Integer> walked = history == null ? Map.of() : history.getHistory();
        Map<WalkMetrics, Double> percentages = new IdentityHashMap<>();
        for (WalkMetrics metrics : walkMetrics) {
            double newLength = 0;
            for (Map.Entry<Segment, Double> entry : metrics.getFirstTimeSegments().entrySet()) {
                Segment segment = entry.getKey();
                Segment reverse = new Segment(segment.getWayID(), segment.getEndNodeID(), segment.getStartNodeID());
                int count = walked.getOrDefault(segment, 0) + walked.getOrDefault(reverse, 0);
                if (count < threshold && !previousWalks.contains(segment.getWayID())) {
                    newLength += entry.getValue();
                }
            }
            percentages.put(metrics, metrics.getLength() == 0 ? 0 : 100 * newLength / metrics.getLength());
        }
        List<WalkMetrics> ranked = new ArrayList<>(walkMetrics);
        ranked.sort(Comparator.comparing(percentages::get, Comparator.reverseOrder()));
        int top = Math.max(1, (int) (ranked.size() * TOP_PERCENTAGE / 100));
        return ranked.get(random.nextInt(top)).getWalk();
    }
}
