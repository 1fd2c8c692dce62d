package talveno.randomwalk;

import java.util.Collection;

import talveno.osm.Walk;

/**
 * The walks a search kept, to choose from.
 */
public interface WalkChooser {

    Collection<Walk> getAllWalks();
}
