package talveno.adventure;

import java.util.List;

import talveno.osm.Coordinate;
import talveno.osm.Street;

/**
 * What a click at the mouse position would add to the current route: the streets it would walk,
 * the street under the mouse, and for a freehand click the straight line from its start to its end.
 */
public class ProposedRoute {

    private final List<Street> proposedStreets;
    private final Street highlightedStreet;
    private final Coordinate freehandStart;
    private final Coordinate freehandEnd;

    /**
     * Every part but the highlighted street may be null.
     */
    public ProposedRoute(List<Street> proposedStreets, Street highlightedStreet, Coordinate freehandStart,
                         Coordinate freehandEnd) {
        this.proposedStreets = proposedStreets;
        this.highlightedStreet = highlightedStreet;
        this.freehandStart = freehandStart;
        this.freehandEnd = freehandEnd;
    }

    public List<Street> getProposedStreets() {
        return proposedStreets;
    }

    public Street getHighlightedStreet() {
        return highlightedStreet;
    }

    public Coordinate getFreehandStart() {
        return freehandStart;
    }

    public Coordinate getFreehandEnd() {
        return freehandEnd;
    }

    /**
     * Length of the proposed streets and freehand line, in whole metres.
     */
    public int getDistanceInMetres() {
        double result = 0;
        if (proposedStreets != null) {
            for (Street street : proposedStreets) {
                result += street.getLengthInMetres();
            }
        }
        if (freehandStart != null && freehandEnd != null) {
            result += freehandStart.distanceInMetres(freehandEnd);
        }
        return (int) result;
    }
}
