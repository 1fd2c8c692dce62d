package talveno.randomwalk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import talveno.osm.Walk;

/**
 * Keeps a uniform random sample of at most SAMPLE_SIZE of the accepted walks (reservoir sampling),
 * so a long search cannot run out of memory, and counts every accepted walk.
 */
public class RandomWalkChooser extends ResultCollator<Walk> implements WalkChooser {
    private static final int SAMPLE_SIZE = 1000;

    private final List<Walk> sample = new ArrayList<>();
    private final Random random = new Random();
    private int totalSize;

    @Override
    protected void collect(Walk walk) {
        totalSize++;
        if (sample.size() < SAMPLE_SIZE) {
            sample.add(walk);
        } else {
            int index = random.nextInt(totalSize);
            if (index < SAMPLE_SIZE) {
                sample.set(index, walk);
            }
        }
    }

    /**
     * Every walk accepted, kept in the sample or not.
     */
    public int getTotalSize() {
        return totalSize;
    }

    @Override
    public Collection<Walk> getAllWalks() {
        return sample;
    }
}
