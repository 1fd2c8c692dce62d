package talveno.adventure;

/**
 * How edge weights are chosen: the quickest way, or the quietest way that avoids busy roads. The
 * constant names are written into saved files.
 */
public enum AlgorithmType {
    QUICKEST, QUIETEST
}
