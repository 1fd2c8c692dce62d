/*
 * Tests the walk search, the history of walked segments and walk selection on small hand-built
 * grids. grid() builds a square graph in which each neighbouring pair is joined by two directed
 * Street edges with the same id, and path() turns a list of node ids into a Walk over that graph.
 * The finders fill a RandomWalkChooser with closed walks from n0. PersistentUserHistory counts
 * segments by way id and direction, and the selector ranks WalkMetrics against that history.
 */
package talveno.randomwalk;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.graph.DirectedWeightedPseudograph;
import org.junit.jupiter.api.Test;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.randomwalk.selection.SimplePercentageSelector;
import talveno.randomwalk.userhistory.PersistentUserHistory;

class RandomWalkTest {

    /** An n x n grid of two-way streets about 110 m (north-south) by 90 m (east-west) apart, "n0" at the south-west corner. */
    static Graph<Location, Street> grid(int n) {
        // Node i sits at row i / n and column i % n. For n = 3, n4 is the middle node and n5 is
        // east of it. A step of 0.001 degrees is about 111 m north-south and about 92 m east-west
        // at latitude -33.8.
        Graph<Location, Street> graph = new DirectedWeightedPseudograph<>(Street.class);
        Location[][] nodes = new Location[n][n];
        for (int i = 0; i < n * n; i++) {
            Location node = new Location(-33.8 + 0.001 * (i / n), 151.0 + 0.001 * (i % n));
            node.setID("n" + i);
            nodes[i / n][i % n] = node;
            graph.addVertex(node);
        }
        for (int r = 0; r < n; r++) {
            for (int c = 0; c < n; c++) {
                if (c + 1 < n) {
                    twoWay(graph, "h" + r + "_" + c, nodes[r][c], nodes[r][c + 1]);
                }
                if (r + 1 < n) {
                    twoWay(graph, "v" + r + "_" + c, nodes[r][c], nodes[r + 1][c]);
                }
            }
        }
        return graph;
    }

    static void twoWay(Graph<Location, Street> graph, String id, Location a, Location b) {
        // The two directions are separate Street objects sharing one id, each with its own start,
        // end and location order.
        graph.addEdge(a, b, new Street(id, a, b, List.of(a, b), Map.of("highway", "residential")));
        graph.addEdge(b, a, new Street(id, b, a, List.of(b, a), Map.of("highway", "residential")));
    }

    static Location node(Graph<Location, Street> graph, String id) {
        return graph.vertexSet().stream().filter(l -> l.getOpenStreetMapID().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void finderKeepsToTheDistanceLimitsAndUsesNoStreetTwice() {
        Graph<Location, Street> graph = grid(4);
        Location start = node(graph, "n0");
        RandomWalkChooser chooser = new RandomWalkChooser();
        // Start and end are the same node, so every walk found is a closed loop from n0 of 600 to
        // 900 m, about six to nine blocks.
        new DepthFirstWalkFinder(start, start, graph, Map.of(), 1).getWalks(600, 900, chooser);

        assertTrue(chooser.getTotalSize() > 10);
        for (Walk walk : chooser.getAllWalks()) {
            double length = walk.getEdgeList().stream().mapToDouble(Street::getLengthInMetres).sum();
            assertEquals(length, walk.getWeight(), 1e-6);
            assertTrue(length >= 600 && length <= 900, "length " + length);
            assertSame(start, walk.getEdgeList().getFirst().getStart());
            assertSame(start, walk.getEdgeList().getLast().getEnd());
            // Going back along a street uses the other Street object, so this set check forbids
            // repeating a direction, not returning along the same street.
            assertEquals(walk.getEdgeList().size(), new HashSet<>(walk.getEdgeList()).size());
        }
    }

    @Test
    void timedFinderStopsAtItsLimitAndKeepsWhatItFound() {
        Graph<Location, Street> graph = grid(10);
        Location start = node(graph, "n0");
        RandomWalkChooser chooser = new RandomWalkChooser();
        long began = System.currentTimeMillis();
        // The length bounds are so wide that the 300 ms limit is meant to end the search; the test
        // allows up to 2 s for it to stop.
        new TimedDepthFirstWalkFinder(start, start, graph, 300, new HashMap<>(), 1).getWalks(0, 1_000_000, chooser);
        long taken = System.currentTimeMillis() - began;

        assertTrue(taken >= 300 && taken < 2000, "took " + taken);
        assertTrue(chooser.getTotalSize() > 0);
    }

    @Test
    void segmentRecordedTwiceIsCountedTwice() {
        // A segment is a way id and a from and to node, so 3 to 4 and 4 to 3 are counted apart.
        Segment segment = new Segment("12", "3", "4");
        PersistentUserHistory history = new PersistentUserHistory();
        history.addWalk(List.of(segment, new Segment("12", "4", "3"), new Segment("12", "3", "4")));
        // The counts survive a round trip through getSegmentCountString: 2 for 3 to 4 and 1 for 4
        // to 3, and one more walk makes it 3 and 1.
        PersistentUserHistory reread = new PersistentUserHistory(history.getSegmentCountString());
        reread.addWalk(List.of(segment));

        assertEquals(Map.of(segment, 3, new Segment("12", "4", "3"), 1), reread.getHistory());
    }

    static Walk path(Graph<Location, Street> graph, String... ids) {
        List<Street> streets = new ArrayList<>();
        for (int i = 1; i < ids.length; i++) {
            // getEdge picks the edge from each id to the next, so consecutive ids must be grid
            // neighbours.
            streets.add(graph.getEdge(node(graph, ids[i - 1]), node(graph, ids[i])));
        }
        return new Walk(graph, streets, null, 0);
    }

    @Test
    void selectorPrefersTheWalkWithMostNewLength() {
        Graph<Location, Street> graph = grid(3);
        Walk square = path(graph, "n0", "n1", "n4", "n3", "n0");
        Walk outAndBack = path(graph, "n0", "n1", "n0");
        Walk rectangle = path(graph, "n0", "n1", "n2", "n5", "n4", "n3", "n0");
        List<WalkMetrics> metrics = List.of(new WalkMetrics(square), new WalkMetrics(outAndBack), new WalkMetrics(rectangle));
        PersistentUserHistory history = new PersistentUserHistory();
        // The history holds the square walked in reverse.
        history.addWalk(square.reverse().getEdgeList().stream()
                .map(s -> new Segment(s.getId(), s.getStart().getOpenStreetMapID(), s.getEnd().getOpenStreetMapID())).toList());
        SimplePercentageSelector selector = new SimplePercentageSelector();

        // Streets walked either way, and the way back along a street already taken, count as old.
        assertSame(rectangle, selector.selectWalkByRank(metrics, 1, history, Set.of()));
        assertSame(square, selector.selectWalkByRank(metrics, 2, history, new HashSet<>(rectangle.getOpenStreetMapIDs())));
        // An empty list of metrics is rejected even when the history is null.
        assertThrows(IllegalArgumentException.class, () -> selector.selectWalkByRank(List.of(), 1, null, Set.of()));
    }
}
