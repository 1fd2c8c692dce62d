package talveno.osm.mapfetch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.graph.DirectedWeightedPseudograph;

import talveno.osm.Location;
import talveno.osm.Street;

/**
 * Builds the street graph from what an OSMXMLParser has read. Ways with a highway or waterway tag
 * are split at their ends, at nodes they share with another such way (or pass twice) and at the
 * ends of custom streets; each piece is a Street in both directions, every piece keeping the way's
 * id and tags. Custom streets go in as saved, one edge each. Every other way is a non-graph way.
 */
public class MapBuilder {

    private static final Set<String> MOTORWAY_TAGS = Set.of("motorway", "motorway_link", "trunk", "trunk_link");

    private final OSMXMLParser parser;

    public MapBuilder(OSMXMLParser parser) {
        this.parser = parser;
    }

    /**
     * True for the motorway-class highway values.
     */
    public static boolean isMotorWayTag(String highwayTag) {
        return MOTORWAY_TAGS.contains(highwayTag);
    }

    public Graph<Location, Street> createCompletedGraph() {
        var graph = new DirectedWeightedPseudograph<Location, Street>(Street.class);

        var seen = new HashSet<Location>();
        var splitPoints = new HashSet<Location>();
        var graphWays = new ArrayList<List<Location>>();
        var graphWayData = new ArrayList<OSMXMLParser.Way>();
        for (var way : parser.getWays()) {
            if (isGraphWay(way)) {
                var nodes = resolve(way);
                if (nodes.size() >= 2) {
                    for (var node : nodes) {
                        if (!seen.add(node)) {
                            splitPoints.add(node);
                        }
                    }
                    graphWays.add(nodes);
                    graphWayData.add(way);
                }
            }
        }
        for (var customStreet : parser.getCustomStreets()) {
            splitPoints.add(parser.getLocation(customStreet.getStartId()));
            splitPoints.add(parser.getLocation(customStreet.getEndId()));
        }

        for (int i = 0; i < graphWays.size(); i++) {
            var nodes = graphWays.get(i);
            var way = graphWayData.get(i);
            int pieceStart = 0;
            for (int j = 1; j < nodes.size(); j++) {
                if (j == nodes.size() - 1 || splitPoints.contains(nodes.get(j))) {
                    var piece = new ArrayList<>(nodes.subList(pieceStart, j + 1));
                    addEdge(graph, new Street(way.id(), piece.getFirst(), piece.getLast(), piece, way.tags()));
                    var reversed = new ArrayList<>(piece.reversed());
                    addEdge(graph, new Street(way.id(), reversed.getFirst(), reversed.getLast(), reversed, way.tags()));
                    pieceStart = j;
                }
            }
        }

        for (var customStreet : parser.getCustomStreets()) {
            var nodes = new ArrayList<Location>();
            for (var location : customStreet.getLocations()) {
                nodes.add(parser.getLocation(location.getOpenStreetMapID()));
            }
            var tags = new HashMap<String, String>();
            putIfPresent(tags, "name", customStreet.getName());
            putIfPresent(tags, "highway", customStreet.getHighway());
            addEdge(graph, new Street(customStreet.getId(), parser.getLocation(customStreet.getStartId()),
                    parser.getLocation(customStreet.getEndId()), nodes, tags));
        }

        for (var location : parser.getCustomLocations()) {
            graph.addVertex(location);
        }
        return graph;
    }

    /**
     * The ways that are not in the graph (areas, buildings, land use and so on), each a Street of
     * all its nodes.
     */
    public List<Street> getNonGraphWays() {
        var result = new ArrayList<Street>();
        for (var way : parser.getWays()) {
            if (!isGraphWay(way)) {
                var nodes = resolve(way);
                if (!nodes.isEmpty()) {
                    result.add(new Street(way.id(), nodes.getFirst(), nodes.getLast(), nodes, way.tags()));
                }
            }
        }
        return result;
    }

    private static boolean isGraphWay(OSMXMLParser.Way way) {
        return way.tags().containsKey("highway") || way.tags().containsKey("waterway");
    }

    /**
     * The way's nodes, leaving out any its tiles did not hold.
     */
    private List<Location> resolve(OSMXMLParser.Way way) {
        var result = new ArrayList<Location>(way.nodeIds().size());
        for (var id : way.nodeIds()) {
            var location = parser.getLocation(id);
            if (location != null) {
                result.add(location);
            }
        }
        return result;
    }

    private static void addEdge(Graph<Location, Street> graph, Street street) {
        graph.addVertex(street.getStart());
        graph.addVertex(street.getEnd());
        graph.addEdge(street.getStart(), street.getEnd(), street);
    }

    private static void putIfPresent(Map<String, String> tags, String key, String value) {
        if (value != null && !value.isEmpty()) {
            tags.put(key, value);
        }
    }
}
