/*
 * Builds a synthetic terrain of known shape, runs the graph builder on it with its log discarded,
 * and checks the resulting vertices and edges against the designed layout and against structural
 * rules on edge types and endpoints. Each failed rule prints one FAIL message and increments a
 * shared counter. After a summary, the process exits with status 0 when the counter is zero and 1
 * otherwise.
 */
package talveno.adventure.terraingraph;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Locale;

/** Builds a synthetic map and checks the invariants downstream code relies on. */
public final class SelfTest {

    /**
     * Static so that check can count from anywhere; it is never reset, so main counts one run per
     * JVM.
     */
    private static int failures = 0;

    public static void main(String[] args) {
        // An optional first argument sets the grid side in cells. The default of 1500 makes the
        // peak tolerance below 45 cells and the knoll tolerance 30.
        int n = args.length > 0 ? Integer.parseInt(args[0]) : 1500;
        Synthetic s = new Synthetic(n, 2.0, 42);
        Grid g = s.grid;
        // The builder's progress output goes to a stream that discards it, so only check results
        // and the summary are printed.
        TerrainGraph gr = GraphBuilder.build(g, GraphBuilder.Params.defaults(),
                new PrintStream(OutputStream.nullOutputStream()));

        long peaks = gr.vertices.stream().filter(v -> v.type == TerrainGraph.VertexType.PEAK).count();
        long saddles = gr.vertices.stream().filter(v -> v.type == TerrainGraph.VertexType.SADDLE).count();
        // The designed map has four peaks along one divide, so three saddles are expected, one
        // between each neighbouring pair.
        check(peaks == 4, "4 peaks found (got " + peaks + ")");
        check(saddles == 3, "3 saddles found (got " + saddles + ")");

        // each designed peak must be detected within 3% of the map width
        for (int[] p : s.peaks) {
            // nearest returns Double.MAX_VALUE when no vertex of the type exists, so a missing
            // type fails this check rather than throwing.
            check(nearest(gr, g, TerrainGraph.VertexType.PEAK, s.cell(p)) < 0.03 * n,
                    "designed peak at " + p[0] + "," + p[1] + " detected");
        }
        check(nearest(gr, g, TerrainGraph.VertexType.KNOLL, s.cell(s.knoll)) < 0.02 * n,
                "designed knoll detected");

        for (TerrainGraph.Vertex v : gr.vertices) {
            long ridges = v.edges.stream().filter(e -> e.type == TerrainGraph.EdgeType.RIDGE).count();
            if (v.type == TerrainGraph.VertexType.SADDLE)
                check(ridges == 2, "saddle " + v.id + " has 2 ridge edges");
            if (v.type == TerrainGraph.VertexType.SADDLE)
                check(v.edges.stream().allMatch(e -> e.from.z > v.z), "saddle " + v.id + " is lower than both its peaks");
            if (v.type == TerrainGraph.VertexType.KNOLL)
                check(v.edges.size() >= 2, "knoll " + v.id + " sits mid-spur");
        }

        for (TerrainGraph.Edge e : gr.edges) {
            check(e.cells[0] == e.from.cell && e.cells[e.cells.length - 1] == e.to.cell,
                    "edge " + e.id + " geometry matches its ends");
            // A step farther than 1.5 apart by D8.dist counts as a gap. Gaps are tolerated only on
            // spur edges that start or end at a knoll, or end on a watercourse vertex. At most one
            // failure is reported per edge.
            for (int i = 1; i < e.cells.length; i++)
                if (D8.dist(e.cells[i - 1], e.cells[i], g.w) > 1.5
                        && (e.type != TerrainGraph.EdgeType.SPUR
                        || e.from.type != TerrainGraph.VertexType.KNOLL
                        && e.to.type != TerrainGraph.VertexType.KNOLL
                        && !e.to.type.onWatercourse())) {
                    check(false, "edge " + e.id + " is a continuous chain of cells");
                    break;
                }
            // Watercourse edges must join watercourse-side vertices and never start at an outlet.
            // Ridges must go from peak to saddle. Spurs must go from a peak or knoll down to a
            // lower end.
            switch (e.type) {
                case WATERCOURSE -> {
                    check(e.from.type.onWatercourse() && e.to.type.onWatercourse(),
                            "watercourse " + e.id + " joins watercourse vertices");
                    check(e.from.type != TerrainGraph.VertexType.OUTLET,
                            "watercourse " + e.id + " does not leave an outlet");
                }
                case RIDGE -> check(e.from.type == TerrainGraph.VertexType.PEAK
                        && e.to.type == TerrainGraph.VertexType.SADDLE, "ridge " + e.id + " is peak->saddle");
                case SPUR -> {
                    check(e.from.type == TerrainGraph.VertexType.PEAK
                            || e.from.type == TerrainGraph.VertexType.KNOLL, "spur " + e.id + " starts at a peak/knoll");
                    check(e.to.type.onWatercourse()
                            || e.to.type == TerrainGraph.VertexType.KNOLL
                            || e.to.type == TerrainGraph.VertexType.SPUR_END,
                            "spur " + e.id + " ends on a watercourse, knoll or coast");
                    check(e.from.z > e.to.z, "spur " + e.id + " runs downhill overall");
                }
            }
        }

        // every peak must have at least one spur
        for (TerrainGraph.Vertex v : gr.vertices)
            if (v.type == TerrainGraph.VertexType.PEAK)
                check(v.edges.stream().anyMatch(e -> e.type == TerrainGraph.EdgeType.SPUR),
                        "peak " + v.id + " has a spur");

        System.out.print(gr.summary());
        System.out.println(failures == 0 ? "ALL CHECKS PASSED" : failures + " CHECK(S) FAILED");
        System.exit(failures == 0 ? 0 : 1);
    }

    private static double nearest(TerrainGraph gr, Grid g, TerrainGraph.VertexType t, int cell) {
        double best = Double.MAX_VALUE;
        for (TerrainGraph.Vertex v : gr.vertices)
            if (v.type == t) best = Math.min(best, D8.dist(v.cell, cell, g.w));
        return best;
    }

    /**
     * Records a failure without stopping, so every rule is evaluated and all failures are listed
     * in one run.
     */
    private static void check(boolean ok, String what) {
        if (!ok) {
            failures++;
            System.out.println(String.format(Locale.ROOT, "FAIL: %s", what));
        }
    }
}
