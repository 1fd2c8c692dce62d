/*
 * Walks the streets in order, adding up the distance between successive locations and tracking
 * elevation. A new section starts whenever a street's label differs from the previous street's
 * label. Each section starts at the distance and elevation where the previous one ended. It then
 * widens its bounding box and lowers its minimum over its own locations, and its end values are
 * rewritten after each street it takes. An elevation comes from the location, or from the precise
 * service when the location's value is negative; a result that is still negative counts as
 * unknown.
 */
package talveno.adventure;

import java.util.ArrayList;
import java.util.List;

import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.elevation.ElevationService;

/**
 * Splits a walk's streets into sections of consecutive streets that share a name (or, unnamed, a
 * way type).
 */
public class RouteSectionGenerator {

    /**
     * The sections in walk order; none for no streets.
     */
    public List<RouteSection> getRouteSections(List<Street> streets) {
        List<RouteSection> result = new ArrayList<>();
        if (streets.isEmpty()) return result;

        ElevationService elevationService = WalkMeasurements.getElevationServicePrecise();
        RouteSection section = null;
        // Distance is counted from the first street's start, so the first location adds nothing;
        // the metres are divided by 1000 for the section's kilometres.
        Location lastLocation = streets.getFirst().getStart();
        double distance = 0;
        int lastElevation = elevation(lastLocation, elevationService);
        for (Street street : streets) {
            String label = getLabel(street);
            // Only consecutive streets share a section, so labels A, B, A give three sections.
            if (section == null || !section.label.equals(label)) {
                section = new RouteSection();
                section.label = label;
                section.startDistance = distance / 1000;
                section.startElevation = lastElevation;
                section.minimumElevation = lastElevation;
                section.boundingBox = GeoRectangle.getBoundingBox(lastLocation, lastLocation);
                result.add(section);
            }
            section.streets.add(street);
            for (Location location : street.getAllLocations()) {
                distance += location.distance(lastLocation);
                lastLocation = location;
                int elevation = elevation(location, elevationService);
                // An unknown elevation keeps the last known one as the current elevation and
                // leaves the minimum as it is.
                if (elevation >= 0) {
                    lastElevation = elevation;
                    // A section that began at an unknown (negative) elevation takes its first
                    // known elevation as the minimum, rather than Math.min keeping the negative
                    // value.
                    section.minimumElevation = section.minimumElevation < 0 ? elevation
                            : Math.min(section.minimumElevation, elevation);
                }
                section.boundingBox = extend(section.boundingBox, location);
            }
            section.endDistance = distance / 1000;
            section.endElevation = lastElevation;
        }
        return result;
    }

    private static String getLabel(Street street) {
        return street.getName().isEmpty() ? street.getHighwayDescription() : street.getName();
    }

    private static int elevation(Location location, ElevationService elevationService) {
        int elevation = location.getElevation();
        if (elevation < 0 && elevationService != null) {
            elevation = elevationService.getElevation(location);
        }
        return elevation;
    }

    /**
     * Grows the box from south, west, width and height, with longitude on x and latitude on y;
     * e.g. a point box at 50, 8 extended by 50.1, 7.9 gives south 50, west 7.9 and both sides 0.1.
     */
    private static GeoRectangle extend(GeoRectangle box, Location location) {
        double south = Math.min(box.getLatitude(), location.getLatitude());
        double west = Math.min(box.getLongitude(), location.getLongitude());
        double north = Math.max(box.getMaxY(), location.getLatitude());
        double east = Math.max(box.getMaxX(), location.getLongitude());
        return new GeoRectangle(south, west, east - west, north - south);
    }
}
