package talveno.adventure.sections;

/**
 * A stretch of a walk with one kind of gradient: a climb, a descent or flat.
 */
public class Section {

    public enum Kind { CLIMB, DESCENT, FLAT }

    private final Kind kind;
    private final double startDistance;
    private final double endDistance;
    private final int startElevation;
    private final int endElevation;

    /**
     * Distances in metres from the start of the walk, elevations in metres.
     */
    public Section(Kind kind, double startDistance, double endDistance, int startElevation, int endElevation) {
        this.kind = kind;
        this.startDistance = startDistance;
        this.endDistance = endDistance;
        this.startElevation = startElevation;
        this.endElevation = endElevation;
    }

    /**
     * Average gradient in percent.
     */
    public double getGradient() {
        double length = endDistance - startDistance;
        return length == 0 ? 0 : (endElevation - startElevation) * 100 / length;
    }

    @Override
    public String toString() {
        return String.format("%s from %.0f m to %.0f m: %d m to %d m (%.1f%%)", kind, startDistance, endDistance,
                startElevation, endElevation, getGradient());
    }
}
