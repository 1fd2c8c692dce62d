package talveno.adventure;

import talveno.osm.Street;

/**
 * The factor by which a street's length is stretched for how hard its surface is to travel.
 */
public interface TerrainMultiplier {

    double getMultiplier(Street street);
}
