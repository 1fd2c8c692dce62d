/*
 * Walks the locations in order, classing each step between consecutive points with a known
 * elevation as a climb, descent or flat step by its gradient. Runs of steps of one class are
 * merged into sections that carry running distances and elevations. An elevation comes from the
 * location, or from the ElevationService when the location has none.
 */
package talveno.adventure.sections;

import java.util.ArrayList;
import java.util.List;

import talveno.osm.Location;
import talveno.osm.elevation.ElevationService;

/**
 * Splits a walk's locations into climbs, descents and flat stretches.
 */
public class SectionGenerator {

    /**
     * Steps steeper than this, in percent, climb or descend.
     */
    private static final double FLAT_GRADIENT_PERCENT = 3;

    private final ElevationService elevationService;

    public SectionGenerator(ElevationService elevationService) {
        this.elevationService = elevationService;
    }

    /**
     * Consecutive steps of one kind form one section. Locations without a known elevation are
     * skipped.
     */
    public List<Section> getSections(List<Location> locations) {
        List<Section> result = new ArrayList<>();
        Section.Kind kind = null;
        double distance = 0;
        double sectionStart = 0;
        int sectionStartElevation = 0;
        Location previous = null;
        int previousElevation = -1;
        for (Location location : locations) {
            int elevation = location.getElevation() >= 0 ? location.getElevation() : elevationService.getElevation(location);
            // A skipped location leaves previous unchanged, so the next step spans the gap.
            if (elevation < 0) continue;
            if (previous != null) {
                double step = previous.distance(location);
                double gradient = step == 0 ? 0 : (elevation - previousElevation) * 100 / step;
                Section.Kind stepKind = gradient > FLAT_GRADIENT_PERCENT ? Section.Kind.CLIMB
                        : gradient < -FLAT_GRADIENT_PERCENT ? Section.Kind.DESCENT : Section.Kind.FLAT;
                // A change of kind closes the running section at the distance reached before this
                // step, at the previous elevation, and starts the next one there; steps of +5 %,
                // +4 % and 0 % give a climb over the first two steps, then a flat.
                if (kind != null && stepKind != kind) {
                    result.add(new Section(kind, sectionStart, distance, sectionStartElevation, previousElevation));
                    sectionStart = distance;
                    sectionStartElevation = previousElevation;
                }
                kind = stepKind;
                distance += step;
            } else {
                sectionStartElevation = elevation;
            }
            previous = location;
            previousElevation = elevation;
        }
        // Fewer than two points with a known elevation give no step, so no section.
        if (kind != null) {
            result.add(new Section(kind, sectionStart, distance, sectionStartElevation, previousElevation));
        }
        return result;
    }
}
