package talveno.adventure;

import java.util.ArrayList;
import java.util.List;

import talveno.osm.GeoRectangle;
import talveno.osm.Street;

/**
 * A run of consecutive streets of a walk under one name. Distances are kilometres from the start of
 * the walk and elevations metres, as the elevation chart plots them.
 */
public class RouteSection {

    public String label;
    public double startDistance;
    public double endDistance;
    public int startElevation;
    public int endElevation;
    public int minimumElevation;
    public List<Street> streets = new ArrayList<>();
    public GeoRectangle boundingBox;

    @Override
    public String toString() {
        return label + " " + startDistance + "-" + endDistance + " km";
    }
}
