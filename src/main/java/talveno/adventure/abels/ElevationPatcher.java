/*
 * Callback that takes an ElevationData to modify and returns nothing.
 */
package talveno.adventure.abels;

public interface ElevationPatcher {
    public void applyPatch(ElevationData elevationData);
}
