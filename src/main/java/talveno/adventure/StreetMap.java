package talveno.adventure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jgrapht.Graph;
import org.jgrapht.graph.DirectedWeightedPseudograph;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.elevation.ElevationService;
import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * The street graph of an adventure with the map tiles it came from and every known location.
 * Edge weights follow the adventure's mobility type, algorithm and waterway setting.
 */
public class StreetMap {

    private static final double METRES_PER_DEGREE = 111_195;

    private final Graph<Location, Street> graph;
    private final ElevationService elevationService;
    private final List<Location> allLocations;
    private final List<Location> pointsOfInterest = new ArrayList<>();
    private final List<SlippyTileNumber> tiles;

    private MobilityType mobilityType;
    private AlgorithmType algorithm;
    private boolean includeWaterways;

    public StreetMap(Graph<Location, Street> graph, ElevationService elevationService,
                     Collection<Location> allLocations, List<SlippyTileNumber> tiles) {
        this.graph = graph;
        this.elevationService = elevationService;
        this.allLocations = new ArrayList<>(allLocations);
        this.tiles = new ArrayList<>(tiles);
        for (Location location : this.allLocations) {
            addIfPointOfInterest(location);
        }
    }

    public Graph<Location, Street> getGraph() {
        return graph;
    }

    public List<SlippyTileNumber> getTileList() {
        return tiles;
    }

    public void addTileToTileList(SlippyTileNumber tile) {
        tiles.add(tile);
    }

    /**
     * Sets every edge weight for the settings and keeps them for streets added later.
     */
    public void calculateEdgeWeights(MobilityType mobilityType, AlgorithmType algorithm, boolean includeWaterways) {
        this.mobilityType = mobilityType;
        this.algorithm = algorithm;
        this.includeWaterways = includeWaterways;
        getStreetLengthCompiler().setStreetWeights(graph, mobilityType, includeWaterways);
    }

    private StreetLengthCompiler getStreetLengthCompiler() {
        StreetLengthCompiler streetLengthCompiler = new StreetLengthCompiler(elevationService);
        TerrainMultiplier quickest = mobilityType == MobilityType.MOUNTAIN_BIKE
                ? QuickestTerrainMultiplier.MOUNTAIN_BIKE : QuickestTerrainMultiplier.WALKING;
        if (algorithm == AlgorithmType.QUIETEST) {
            streetLengthCompiler.setTerrainMultiplier(street -> quickest.getMultiplier(street) * getTrafficMultiplier(street));
        } else {
            streetLengthCompiler.setTerrainMultiplier(quickest);
        }
        return streetLengthCompiler;
    }

    /**
     * How strongly the quietest way avoids a street for its traffic.
     */
    private static double getTrafficMultiplier(Street street) {
        return switch (street.getHighwayTag()) {
            case "motorway", "motorway_link", "trunk", "trunk_link" -> 5;
            case "primary", "primary_link" -> 3;
            case "secondary", "secondary_link" -> 2;
            case "tertiary", "tertiary_link" -> 1.5;
            default -> 1;
        };
    }

    /**
     * True while there is no map data at all.
     */
    public boolean isEmpty() {
        return tiles.isEmpty() && graph.vertexSet().isEmpty();
    }

    /**
     * True when the coordinate lies in one of the map's tiles.
     */
    public boolean containsCoordinate(Coordinate coordinate) {
        for (SlippyTileNumber tile : tiles) {
            if (tile.getBounds().asGeoRectangle().contains(coordinate)) return true;
        }
        return false;
    }

    public List<Location> getAllLocationsInArea(GeoRectangle area) {
        List<Location> result = new ArrayList<>();
        for (Location location : allLocations) {
            if (area.contains(location)) result.add(location);
        }
        return result;
    }

    /**
     * The nearest location with tags; null when there is none.
     */
    public Location nearestPointOfInterest(Coordinate coordinate) {
        return nearest(coordinate, pointsOfInterest.stream());
    }

    public Street nearestStreet(Coordinate coordinate) {
        return nearestStreet(coordinate, null);
    }

    /**
     * The street passing the filter (null passes all) whose line comes nearest the coordinate;
     * null when there is none.
     */
    public Street nearestStreet(Coordinate coordinate, Predicate<Street> filter) {
        Street result = null;
        double best = Double.MAX_VALUE;
        double scale = Math.cos(Math.toRadians(coordinate.getLatitude()));
        for (Street street : graph.edgeSet()) {
            if (filter != null && !filter.test(street)) continue;
            List<Location> locations = street.getAllLocations();
            for (int i = 1; i < locations.size(); i++) {
                double distance = segmentDistanceSquared(coordinate, locations.get(i - 1), locations.get(i), scale);
                if (distance < best) {
                    best = distance;
                    result = street;
                }
            }
        }
        return result;
    }

    /**
     * The nearest start or end of a street passing the filter (null passes all).
     */
    public Location nearestStreetEndLocation(Coordinate coordinate, Predicate<Street> filter) {
        return nearest(coordinate, graph.edgeSet().stream().filter(street -> filter == null || filter.test(street))
                .flatMap(street -> Stream.of(street.getStart(), street.getEnd())));
    }

    /**
     * The nearest of all the streets' locations.
     */
    public Location nearestStreetLocation(Coordinate coordinate) {
        return nearest(coordinate, graph.edgeSet().stream().flatMap(street -> street.getAllLocations().stream()));
    }

    /**
     * The first of the nearest locations; null when there are none.
     */
    private static Location nearest(Coordinate coordinate, Stream<Location> locations) {
        return locations.min(Comparator.comparingDouble(location -> distanceSquared(coordinate, location))).orElse(null);
    }

    /**
     * Adds streets from the street's start to the location and from the location to its end,
     * with the street's id and tags, and the same for its way back. The street itself stays, since
     * saved change histories may hold it.
     */
    public void splitStreet(Street street, Location location) {
        addVertex(location);
        joinInMiddle(street.getId(), location);
    }

    /**
     * The street from start to end with the id; with a null id the one added last.
     *
     * @throws IllegalStateException when there is no such street
     */
    public Street getStreet(Location start, Location end, String id) {
        Street result = null;
        if (graph.containsVertex(start) && graph.containsVertex(end)) {
            for (Street street : graph.getAllEdges(start, end)) {
                if (id == null || id.equals(street.getId())) result = street;
            }
        }
        if (result == null) {
            throw new IllegalStateException("No street " + id + " from " + start + " to " + end);
        }
        return result;
    }

    /**
     * Adds a street from start to end through the nodes (with or without the two ends). It takes
     * the template's tags and way type when given; a null id gives a new custom id. A street with a
     * template, such as part of a street loaded from a file, is joined to the streets of its id
     * that pass its ends in their middle.
     */
    public Street addStreet(Location start, Location end, List<Location> nodes, String id, Street template) {
        Street street = createStreet(start, end, nodes, id, template);
        if (template != null) {
            joinInMiddle(street.getId(), start);
            joinInMiddle(street.getId(), end);
        }
        return street;
    }

    private Street createStreet(Location start, Location end, List<Location> nodes, String id, Street template) {
        List<Location> locations = new ArrayList<>();
        locations.add(start);
        for (Location node : nodes) {
            if (node == start && locations.size() == 1) continue;
            locations.add(node);
        }
        if (locations.getLast() != end || locations.size() == 1) locations.add(end);

        Street street = new Street(id, start, end, locations,
                template == null ? null : new HashMap<>(template.getTags()));
        if (template != null) street.setHighwayTag(template.getHighwayTag());
        addVertex(start);
        addVertex(end);
        for (Location location : nodes) {
            if (!graph.containsVertex(location) && location != start && location != end) {
                allLocations.add(location);
                addIfPointOfInterest(location);
            }
        }
        graph.addEdge(start, end, street);
        setEdgeWeight(street);
        return street;
    }

    /**
     * Adds the two parts, where missing, of every street with the id that has a node of the
     * location's id in its middle, split at the location.
     */
    private void joinInMiddle(String id, Location location) {
        for (Street street : new ArrayList<>(graph.edgeSet())) {
            List<Location> locations = new ArrayList<>(street.getAllLocations());
            for (int i = 1; id.equals(street.getId()) && i < locations.size() - 1; i++) {
                if (locations.get(i).getOpenStreetMapID().equals(location.getOpenStreetMapID())) {
                    locations.set(i, location);
                    if (!hasStreet(street.getStart(), location, id)) {
                        createStreet(street.getStart(), location, locations.subList(0, i + 1), id, street);
                    }
                    if (!hasStreet(location, street.getEnd(), id)) {
                        createStreet(location, street.getEnd(), locations.subList(i, locations.size()), id, street);
                    }
                }
            }
        }
    }

    private boolean hasStreet(Location start, Location end, String id) {
        return graph.containsVertex(start) && graph.containsVertex(end)
                && graph.getAllEdges(start, end).stream().anyMatch(street -> id.equals(street.getId()));
    }

    public void addVertex(Location location) {
        if (graph.addVertex(location)) {
            allLocations.add(location);
            addIfPointOfInterest(location);
        }
    }

    /**
     * Weighs a new street with the kept settings, through a graph of that street alone.
     */
    private void setEdgeWeight(Street street) {
        if (mobilityType == null) return;
        Graph<Location, Street> single = new DirectedWeightedPseudograph<>(Street.class);
        single.addVertex(street.getStart());
        single.addVertex(street.getEnd());
        single.addEdge(street.getStart(), street.getEnd(), street);
        getStreetLengthCompiler().setStreetWeights(single, mobilityType, includeWaterways);
        graph.setEdgeWeight(street, single.getEdgeWeight(street));
    }

    private void addIfPointOfInterest(Location location) {
        if (location.getTags() != null && !location.getTags().isEmpty()) pointsOfInterest.add(location);
    }

    /**
     * Squared distance in square metres, flat over the small distances compared here.
     */
    private static double distanceSquared(Coordinate a, Coordinate b) {
        double scale = Math.cos(Math.toRadians(a.getLatitude()));
        double dx = (b.getLongitude() - a.getLongitude()) * scale;
        double dy = b.getLatitude() - a.getLatitude();
        return (dx * dx + dy * dy) * METRES_PER_DEGREE * METRES_PER_DEGREE;
    }

    private static double segmentDistanceSquared(Coordinate point, Coordinate start, Coordinate end, double scale) {
        double x = (point.getLongitude() - start.getLongitude()) * scale;
        double y = point.getLatitude() - start.getLatitude();
        double dx = (end.getLongitude() - start.getLongitude()) * scale;
        double dy = end.getLatitude() - start.getLatitude();
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, (x * dx + y * dy) / lengthSquared));
        double ex = x - t * dx;
        double ey = y - t * dy;
        return ex * ex + ey * ey;
    }
}
