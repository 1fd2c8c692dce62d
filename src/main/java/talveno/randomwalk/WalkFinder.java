package talveno.randomwalk;

import talveno.osm.Walk;

/**
 * Searches a street graph for walks and hands each one found to a collator.
 */
public interface WalkFinder {

    /**
     * @param minLength shortest walk to report, metres
     * @param maxLength longest walk to report, metres
     */
    void getWalks(int minLength, int maxLength, ResultCollator<Walk> collator);
}
