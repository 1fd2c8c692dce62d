package talveno.osm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jgrapht.Graph;

/**
 * A path of streets through the street graph, in walking order. The weight is kept as given.
 */
public class Walk {

    private final Graph<Location, Street> graph;
    private final List<Street> edgeList;
    private final List<Location> vertexList;
    private final double weight;

    public Walk(Graph<Location, Street> graph, Street street) {
        this(graph, List.of(street), null, graph.getEdgeWeight(street));
    }

    /**
     * @param vertices the vertices along the edges; null derives them from the edges
     */
    public Walk(Graph<Location, Street> graph, List<Street> edges, List<Location> vertices, double weight) {
        this.graph = graph;
        this.edgeList = new ArrayList<>(edges);
        if (vertices == null) {
            vertices = new ArrayList<>();
            for (Street street : edges) {
                if (vertices.isEmpty()) {
                    vertices.add(street.getStart());
                }
                vertices.add(street.getEnd());
            }
        }
        this.vertexList = vertices;
        this.weight = weight;
    }

    /**
     * A copy with its own edge list; null for null.
     */
    public static Walk copyWalk(Walk walk) {
        if (walk == null) {
            return null;
        }
        return new Walk(walk.graph, walk.edgeList, new ArrayList<>(walk.vertexList), walk.weight);
    }

    public List<Street> getEdgeList() {
        return edgeList;
    }

    public double getWeight() {
        return weight;
    }

    /**
     * Null for an empty walk.
     */
    public Location getStartVertex() {
        return vertexList.isEmpty() ? null : vertexList.getFirst();
    }

    /**
     * Every location along the walk in order, each shared end once.
     */
    public List<Location> getAllLocations() {
        List<Location> result = new ArrayList<>();
        for (Street street : edgeList) {
            List<Location> locations = street.getAllLocations();
            result.addAll(result.isEmpty() ? locations : locations.subList(1, locations.size()));
        }
        return result;
    }

    /**
     * The way ids of the streets, in walking order without repeats.
     */
    public Collection<String> getOpenStreetMapIDs() {
        Collection<String> result = new LinkedHashSet<>();
        for (Street street : edgeList) {
            result.add(street.getId());
        }
        return result;
    }

    /**
     * The box around every location of the walk; null for an empty walk.
     */
    public GeoRectangle getBoundingBox() {
        List<Location> locations = getAllLocations();
        return locations.isEmpty() ? null : GeoRectangle.getBoundingBox(locations.toArray(new Coordinate[0]));
    }

    /**
     * The same way back over the graph's opposite-direction streets, preferring one with the same
     * id. The weight is that of the streets taken back.
     */
    public Walk reverse() {
        List<Street> reversed = new ArrayList<>();
        double reversedWeight = 0;
        for (Street street : edgeList.reversed()) {
            Street back = null;
            Set<Street> candidates = graph.getAllEdges(street.getEnd(), street.getStart());
            for (Street candidate : candidates == null ? Set.<Street>of() : candidates) {
                if (back == null || candidate.getId().equals(street.getId()) && !back.getId().equals(street.getId())) {
                    back = candidate;
                }
            }
            if (back == null) {
                // A street added one way only, as a track of an imported GPX file, is walked back
                // along a reversed copy that weighs the same.
                back = new Street(street.getId(), street.getEnd(), street.getStart(), street.getAllLocations().reversed(),
                        street.getTags());
                back.setHighwayTag(street.getHighwayTag());
            }
            reversed.add(back);
            reversedWeight += graph.getEdgeWeight(graph.containsEdge(back) ? back : street);
        }
        return new Walk(graph, reversed, null, reversedWeight);
    }
}
