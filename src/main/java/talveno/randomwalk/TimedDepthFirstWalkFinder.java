package talveno.randomwalk;

import java.util.Map;

import org.jgrapht.Graph;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;

/**
 * The depth-first search, stopped quietly once the time limit has passed since getWalks began. The
 * walks found until then stay with the collator.
 */
public class TimedDepthFirstWalkFinder extends DepthFirstWalkFinder {
    private final long timeLimitMillis;
    private long deadline;

    public TimedDepthFirstWalkFinder(Location start, Location finish, Graph<Location, Street> graph, long timeLimitMillis,
                                     Map<Segment, Integer> history, int threshold) {
        super(start, finish, graph, history, threshold);
        this.timeLimitMillis = timeLimitMillis;
    }

    @Override
    public void getWalks(int minLength, int maxLength, ResultCollator<Walk> collator) {
        deadline = System.nanoTime() + timeLimitMillis * 1_000_000;
        super.getWalks(minLength, maxLength, collator);
    }

    @Override
    protected boolean isStopped() {
        return System.nanoTime() - deadline >= 0;
    }
}
