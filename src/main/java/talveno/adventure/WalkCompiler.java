package talveno.adventure;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.elevation.ElevationService;
import talveno.osm.mappanel.MapPanel;

/**
 * Builds a route's walk click by click over the street map: a first street, then the shortest way
 * to each clicked point, part of a street, or a straight freehand line. Every change appends to the
 * walk and can be undone through the change history.
 */
public class WalkCompiler {

    /**
     * Told after every change of the walk.
     */
    public interface WalkChangeListener {
        void walkChanged();
    }

    /**
     * A freehand click this close to a street location, in pixels, joins that location.
     */
    private static final double FREEHAND_SNAP_PIXELS = 8;

    private final StreetMap streetMap;
    private final Adventure adventure;
    private final ElevationService elevationService;
    private final ChangeHistory changeHistory;
    private final List<WalkChangeListener> changeListeners = new ArrayList<>();
    private Walk walk;

    // Transient: where a walk without streets starts. Never saved.
    private Street firstStreet;
    private Location firstFreehandLocation;

    public WalkCompiler(StreetMap streetMap, Adventure adventure, ElevationService elevationService) {
        this(streetMap, adventure, elevationService, null, new ChangeHistory(streetMap.getGraph()));
    }

    /**
     * Starts from the walk (may be null) with a copy of the history. A walk without history
     * becomes its first version, so the first later change can be undone back to it.
     */
    public WalkCompiler(StreetMap streetMap, Adventure adventure, ElevationService elevationService, Walk walk,
                        ChangeHistory changeHistory) {
        this.streetMap = streetMap;
        this.adventure = adventure;
        this.elevationService = elevationService;
        this.walk = walk;
        this.changeHistory = new ChangeHistory(changeHistory);
        if (walk != null && this.changeHistory.getVersions().isEmpty()) {
            this.changeHistory.addVersion(walk, "Create route");
        }
    }

    public void addChangeListener(WalkChangeListener walkChangeListener) {
        changeListeners.add(walkChangeListener);
    }

    public Walk getWalk() {
        return walk;
    }

    public ElevationService getElevationService() {
        return elevationService;
    }

    public ChangeHistory getChangeHistory() {
        return changeHistory;
    }

    public Street getFirstStreet() {
        return firstStreet;
    }

    public void setFirstStreet(Street firstStreet) {
        this.firstStreet = firstStreet;
        notifyListeners();
    }

    public Location getFirstFreehandLocation() {
        return firstFreehandLocation;
    }

    /**
     * True while the walk is to start from a freehand point and has no streets yet.
     */
    public boolean isFreehand() {
        return firstFreehandLocation != null && getStreets().isEmpty();
    }

    /**
     * Passes every street but waterways, unless the adventure includes waterways.
     */
    public Predicate<Street> getWaterwayFilter() {
        return street -> adventure.isIncludeWaterways() || !street.isWaterway();
    }

    /**
     * The other compiler's first street may belong to the graph before the map was rebuilt, so
     * the street of this graph with its id and ends is taken; none if there is no such street.
     */
    public void copyTransientValues(WalkCompiler other) {
        Street street = other.firstStreet;
        firstStreet = street == null ? null : streetMap.getGraph().edgeSet().stream()
                .filter(s -> s.getId().equals(street.getId())
                        && s.getStart().getOpenStreetMapID().equals(street.getStart().getOpenStreetMapID())
                        && s.getEnd().getOpenStreetMapID().equals(street.getEnd().getOpenStreetMapID()))
                .findFirst().orElse(null);
        firstFreehandLocation = other.firstFreehandLocation;
    }

    /**
     * Continues the walk along the shortest way to the street end nearest the coordinate.
     */
    public void continueWalk(Coordinate coordinate) {
        List<Street> addition = getPathAddition(coordinate);
        if (addition != null && !addition.isEmpty()) {
            changeWalk(addition, "Add streets");
        }
    }

    /**
     * Continues the walk to the street nearest the coordinate and along it up to its location
     * nearest the coordinate, splitting the street there.
     */
    public void addPartialStreet(Coordinate coordinate) {
        List<Street> addition = getPartialStreetAddition(coordinate, true);
        if (addition != null && !addition.isEmpty()) {
            changeWalk(addition, "Add part of street");
        }
    }

    /**
     * Adds a straight street (and its way back) from the end of the walk to the coordinate, or to
     * a street end within a few pixels of it. With nothing to start from, the point becomes the
     * walk's start.
     */
    public void addFreehandCoordinate(MapPanel mapPanel, Coordinate coordinate) {
        Location location = getFreehandLocation(mapPanel, coordinate);
        Location from = getWalkEnd();
        if (from == null) {
            firstFreehandLocation = location;
            notifyListeners();
            return;
        }
        List<Street> addition = new ArrayList<>(getStartStreets());
        Street street = streetMap.addStreet(from, location, List.of(), null, null);
        // The way back, under the same id, lets the route be reversed.
        streetMap.addStreet(location, from, List.of(), street.getId(), street);
        addition.add(street);
        changeWalk(addition, "Add freehand line");
    }

    /**
     * What a click at the position would add, without changing anything.
     */
    public ProposedRoute getProposedRoute(double lat, double lng, boolean controlDown, boolean shiftDown) {
        Coordinate coordinate = new CoordinateImpl(lat, lng);
        Street highlightedStreet = streetMap.nearestStreet(coordinate, getWaterwayFilter());
        if (controlDown || isFreehand()) {
            Location from = getWalkEnd();
            return new ProposedRoute(getStartStreets(), highlightedStreet, from, from == null ? null : coordinate);
        }
        if (shiftDown) {
            return new ProposedRoute(getPartialStreetAddition(coordinate, false), highlightedStreet, null, null);
        }
        if (walk == null && firstStreet == null) {
            return new ProposedRoute(highlightedStreet == null ? null : List.of(highlightedStreet), highlightedStreet,
                    null, null);
        }
        return new ProposedRoute(getPathAddition(coordinate), highlightedStreet, null, null);
    }

    public void undo() {
        if (getCurrentUndoDescription() != null) {
            walk = changeHistory.undoLatestChange();
            notifyListeners();
        }
    }

    public String getCurrentUndoDescription() {
        return changeHistory.getCurrentUndoDescription();
    }

    private List<Street> getStreets() {
        return walk == null ? List.of() : walk.getEdgeList();
    }

    /**
     * The first street when the walk has no streets yet: the next change starts with it.
     */
    private List<Street> getStartStreets() {
        return getStreets().isEmpty() && firstStreet != null ? List.of(firstStreet) : List.of();
    }

    /**
     * Where the next addition starts: the end of the walk, of the first street, or the first
     * freehand point; null when there is none.
     */
    private Location getWalkEnd() {
        if (!getStreets().isEmpty()) return getStreets().getLast().getEnd();
        if (firstStreet != null) return firstStreet.getEnd();
        return firstFreehandLocation;
    }

    /**
     * The streets to add to reach the street end nearest the coordinate; null when it cannot be
     * reached. Without a walk the first street may be taken in either direction.
     */
    private List<Street> getPathAddition(Coordinate coordinate) {
        Location target = streetMap.nearestStreetEndLocation(coordinate, getWaterwayFilter());
        if (target == null) return null;
        return getShortestAddition(getStarts(), target);
    }

    /**
     * The streets to add to reach the street nearest the coordinate and run along it, in the
     * cheaper direction, to its location nearest the coordinate. Only when split is that street
     * split, so the last part is a street of the graph.
     */
    private List<Street> getPartialStreetAddition(Coordinate coordinate, boolean split) {
        Street street = streetMap.nearestStreet(coordinate, getWaterwayFilter());
        if (street == null || getWalkEnd() == null) return null;
        Location splitLocation = null;
        for (Location location : street.getAllLocations()) {
            if (splitLocation == null || location.distance(coordinate) < splitLocation.distance(coordinate)) {
                splitLocation = location;
            }
        }
        List<Street> result = null;
        Street partStreet = null;
        for (Street direction : getBothDirections(street)) {
            List<Street> addition = getShortestAddition(getStarts(), direction.getStart());
            if (addition == null) continue;
            int index = direction.getAllLocations().indexOf(splitLocation);
            if (index == direction.getAllLocations().size() - 1) {
                addition.add(direction);
            } else if (index > 0) {
                addition.add(new Street(direction.getId(), direction.getStart(), splitLocation,
                        new ArrayList<>(direction.getAllLocations().subList(0, index + 1)), direction.getTags()));
            }
            if (result == null || getWeight(addition) < getWeight(result)) {
                result = addition;
                partStreet = index > 0 && index < direction.getAllLocations().size() - 1 ? direction : null;
            }
        }
        if (split && partStreet != null) {
            result.removeLast();
            streetMap.splitStreet(partStreet, splitLocation);
            result.add(streetMap.getStreet(partStreet.getStart(), splitLocation, partStreet.getId()));
        }
        return result;
    }

    /**
     * The ways an addition can begin: the first street either way round while the walk has no
     * streets, else the end of the walk.
     */
    private List<List<Street>> getStarts() {
        List<List<Street>> result = new ArrayList<>();
        if (getStreets().isEmpty() && firstStreet != null) {
            for (Street start : getBothDirections(firstStreet)) {
                result.add(List.of(start));
            }
        } else if (getWalkEnd() != null) {
            result.add(List.of());
        }
        return result;
    }

    /**
     * The lightest of the start streets followed by the shortest path from their end to the target.
     */
    private List<Street> getShortestAddition(List<List<Street>> starts, Location target) {
        Graph<Location, Street> graph = streetMap.getGraph();
        List<Street> result = null;
        double resultWeight = Double.MAX_VALUE;
        for (List<Street> start : starts) {
            Location from = start.isEmpty() ? getWalkEnd() : start.getLast().getEnd();
            GraphPath<Location, Street> path = from == target ? null
                    : DijkstraShortestPath.findPathBetween(graph, from, target);
            if (path == null && from != target) continue;
            List<Street> addition = new ArrayList<>(start);
            if (path != null) addition.addAll(path.getEdgeList());
            double weight = getWeight(addition);
            if (result == null || weight < resultWeight) {
                result = addition;
                resultWeight = weight;
            }
        }
        return result;
    }

    private List<Street> getBothDirections(Street street) {
        List<Street> result = new ArrayList<>();
        result.add(street);
        for (Street back : streetMap.getGraph().getAllEdges(street.getEnd(), street.getStart())) {
            if (back.getId().equals(street.getId()) && back != street) {
                result.add(back);
                break;
            }
        }
        return result;
    }

    private double getWeight(List<Street> streets) {
        double result = 0;
        for (Street street : streets) {
            result += streetMap.getGraph().containsEdge(street) ? streetMap.getGraph().getEdgeWeight(street)
                    : street.getLengthInMetres();
        }
        return result;
    }

    private Location getFreehandLocation(MapPanel mapPanel, Coordinate coordinate) {
        Location nearest = streetMap.nearestStreetEndLocation(coordinate, getWaterwayFilter());
        if (nearest != null && mapPanel != null
                && mapPanel.getPixelPoint(nearest).distance(mapPanel.getPixelPoint(coordinate)) < FREEHAND_SNAP_PIXELS) {
            return nearest;
        }
        Location location = new Location(coordinate.getLatitude(), coordinate.getLongitude());
        streetMap.addVertex(location);
        return location;
    }

    /**
     * Appends the streets to the walk, records the new walk as a version and tells the listeners.
     */
    private void changeWalk(List<Street> addition, String description) {
        List<Street> streets = new ArrayList<>(getStreets());
        streets.addAll(addition);
        walk = new Walk(streetMap.getGraph(), streets, null, getWeight(streets));
        changeHistory.addVersion(walk, description);
        notifyListeners();
    }

    private void notifyListeners() {
        for (WalkChangeListener listener : changeListeners) {
            listener.walkChanged();
        }
    }
}
