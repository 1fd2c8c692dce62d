package talveno.adventure.terraingraph;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds a {@link TerrainGraph} of peaks, saddles, spurs, knolls and
 * watercourses from a {@link Grid}.
 */
public final class GraphBuilder {
    /**
     * @param peakProminence  minimum prominence for a summit to become a peak
     * @param knollProminence minimum prominence for a knoll on a spur; 0 disables knolls
     * @param streamArea      minimum upstream area (m^2) for a stream cell
     * @param ridgeArea       minimum ascent-network area (m^2) for a crest cell
     * @param ridgeWidth      minimum crest convergence, as a length
     * @param minSpurLength   crest branches shorter than this are dropped
     * @param saddleRadius    spurs passing this close to a saddle are dropped
     * @param snapRadius      spur feet within this of a stream vertex join it
     * @param seaLevel        sea level
     */
    public record Params(double peakProminence, double knollProminence, double streamArea,
                         double ridgeArea, double ridgeWidth, double minSpurLength,
                         double saddleRadius, double snapRadius, double seaLevel) {
        public static Params defaults() {
            return new Params(20, 5, 20_000, 20_000, 60, 200, 20, 6, 0);
        }
    }

    private GraphBuilder() {
    }

    /**
     * Builds vertices first (peaks, saddles, stream vertices, spur feet, knolls), then the edges
     * between them. The log gets a timing line per stage.
     */
    public static TerrainGraph build(Grid g, Params p, PrintStream log) {
        long t0 = System.nanoTime();
        int w = g.w, h = g.h, n = w * h;
        double cs = g.cell;
        // Example: 10 m cells give ca = 100, so streamArea 20 000 needs acc >= 200 cells.
        double ca = cs * cs; // m^2 per cell

        Hydrology hy = new Hydrology(g);
        t0 = lap(log, "drainage", t0);
        Topology tp = new Topology(g, p.peakProminence());
        t0 = lap(log, "peaks/saddles", t0);

        TerrainGraph G = new TerrainGraph(g);
        Map<Integer, TerrainGraph.Vertex> peakAt = new HashMap<>();
        Map<Integer, TerrainGraph.Vertex> streamAt = new HashMap<>();

        // ---- peaks ----
        IntList peakCells = new IntList();
        for (int s = 0; s < tp.summits.size(); s++) {
            int c = tp.summits.get(s);
            // Border cells never become peaks, whatever their prominence.
            if (tp.prom[s] < p.peakProminence() || onBorder(c, w, h)) continue;
            TerrainGraph.Vertex v = G.addVertex(TerrainGraph.VertexType.PEAK, c);
            v.prominence = tp.prom[s];
            peakAt.put(c, v);
            peakCells.add(c);
        }

        Ridges rd = new Ridges(g, tp.rank, peakCells.toArray());
        t0 = lap(log, "ascent network", t0);

        // ---- saddles ----
        Map<Integer, TerrainGraph.Vertex> saddleAt = new HashMap<>();
        for (Topology.Event e : tp.events) {
            // Ridge path from each prominent side of the event up to its peak,
            // one per peak.
            Map<TerrainGraph.Vertex, int[]> sides = new LinkedHashMap<>();
            for (int j = 0; j < e.summits().length; j++) {
                // e.summits() holds summit indices into tp.prom; low-prominence sides are ignored.
                if (tp.prom[e.summits()[j]] < p.peakProminence()) continue;
                IntList path = rd.ascend(e.entries()[j]);
                TerrainGraph.Vertex pv = peakAt.get(path.last());
                // Sides that do not climb to a kept peak, or repeat a peak already seen, are
                // skipped. A saddle needs two distinct peaks.
                if (pv == null || sides.containsKey(pv)) continue;
                int[] cells = new int[path.size() + 1];
                // ascend returns entry-to-top, so it is reversed to run peak to saddle.
                for (int i = 0; i < path.size(); i++) cells[i] = path.get(path.size() - 1 - i);
                cells[path.size()] = e.cell(); // end exactly at the saddle
                sides.put(pv, cells);
            }
            // Several events can share a cell; the first one with two peaks creates the saddle.
            if (sides.size() < 2 || saddleAt.containsKey(e.cell())) continue;
            TerrainGraph.Vertex sv = G.addVertex(TerrainGraph.VertexType.SADDLE, e.cell());
            saddleAt.put(e.cell(), sv);
            for (var en : sides.entrySet()) {
                G.addEdge(TerrainGraph.EdgeType.RIDGE, en.getKey(), sv, en.getValue());
            }
        }

        // ---- watercourse network: junctions, outlets, sources ----
        int sThr = (int) Math.ceil(p.streamArea() / ca);
        boolean[] stream = new boolean[n];
        for (int i = 0; i < n; i++) stream[i] = g.land(i) && hy.acc[i] >= sThr;
        int[] up = new int[n];
        // up[c] counts only stream cells that drain into c.
        for (int i = 0; i < n; i++) if (stream[i] && hy.dir[i] >= 0) up[hy.dir[i]]++;
        for (int i = 0; i < n; i++) {
            if (!stream[i]) continue;
            // No flow direction means outlet; no upstream stream cell means source; two or more
            // means junction. Cells with exactly one upstream get no vertex.
            TerrainGraph.VertexType t = hy.dir[i] < 0 ? TerrainGraph.VertexType.OUTLET
                    : up[i] == 0 ? TerrainGraph.VertexType.SOURCE
                    : up[i] >= 2 ? TerrainGraph.VertexType.JUNCTION : null;
            if (t != null) streamAt.put(i, G.addVertex(t, i));
        }
        int[] strahler = strahler(hy, stream, up, n);

        // ---- spur axes ----
        // Crest cells: on the ascent network with enough area and convergence.
        int rThr = (int) Math.ceil(p.ridgeArea() / ca);
        // Example: ridgeWidth 60 with 10 m cells needs convergence >= 6.
        double crestOrder = p.ridgeWidth() / cs;
        boolean[] crest = new boolean[n];
        for (int i = 0; i < n; i++) {
            // NaN in rd.cut marks a cell off the ascent network.
            crest[i] = !Double.isNaN(rd.cut[i]) && rd.acc[i] >= rThr
                    && rd.convergence(i) >= crestOrder;
        }
        // Extend each crest up the ascent network so crests stay connected.
        for (int i = 0; i < n; i++) {
            if (!crest[i]) continue;
            // Stops at the first ancestor already on a crest, so shared upper parts are filled
            // only once.
            for (int a = rd.asc[i]; a >= 0 && !crest[a]; a = rd.asc[a]) crest[a] = true;
        }
        int[] childCount = new int[n];
        int[] mainChild = new int[n];
        Arrays.fill(mainChild, -1);
        IntList heads = new IntList();
        for (int i = 0; i < n; i++) {
            if (!crest[i]) continue;
            int a = rd.asc[i];
            if (a >= 0) {
                childCount[a]++;
                // Strict > keeps the lower-index child on equal accumulation.
                if (mainChild[a] < 0 || rd.acc[i] > rd.acc[mainChild[a]]) mainChild[a] = i;
            }
        }
        // Heads are crest tips with no crest child. Cells without an ascent parent cannot be
        // heads.
        for (int i = 0; i < n; i++) if (crest[i] && childCount[i] == 0 && rd.asc[i] >= 0) heads.add(i);

        // Largest accumulation first.
        Integer[] headOrder = new Integer[heads.size()];
        for (int i = 0; i < headOrder.length; i++) headOrder[i] = heads.get(i);
        // Larger branches go first, so they claim peak/foot pairs and shared spur ends before
        // smaller ones.
        Arrays.sort(headOrder, (x, b) -> Integer.compare(rd.acc[b], rd.acc[x]));

        int[] saddleCells = saddleAt.keySet().stream().mapToInt(Integer::intValue).toArray();
        // Squared radius in cells. Example: 20 m with 10 m cells gives 4, a 2-cell radius.
        double saddleR2 = sq(p.saddleRadius() / cs);
        // Rounded up. Example: 6 m with 10 m cells snaps within 1 cell.
        int snapR = (int) Math.ceil(p.snapRadius() / cs);
        double minLenCells = p.minSpurLength() / cs;

        List<int[]> spurCells = new ArrayList<>();
        List<TerrainGraph.Vertex[]> spurEnds = new ArrayList<>();
        Set<Long> spurPairs = new HashSet<>();
        Map<Integer, TerrainGraph.Vertex> endAt = new HashMap<>();
        int endedNoStream = 0, droppedSaddle = 0, droppedShort = 0;
        spur:
        for (int head : headOrder) {
            // Length of the branch from its head up to where it joins a bigger branch.
            double len = 0;
            // Climbs while the cell is its parent's main child. The step into the first parent
            // where it is not is still counted.
            for (int c = head; rd.asc[c] >= 0; ) {
                int a = rd.asc[c];
                len += D8.dist(c, a, w);
                boolean main = mainChild[a] == c;
                c = a;
                if (!main) break;
            }
            if (len < minLenCells) { droppedShort++; continue; }
            IntList upPath = rd.ascend(head);
            TerrainGraph.Vertex pv = peakAt.get(upPath.last());
            if (pv == null) continue;
            // Descend along the largest ascent-network child until a stream is
            // reached; spurs passing near a saddle are dropped.
            IntList down = new IntList();
            int c = head;
            for (; ; ) {
                // Checked before the stream test, so a head or foot cell near a saddle also drops
                // the spur.
                if (nearAny(c, saddleCells, saddleR2, w)) {
                    droppedSaddle++;
                    continue spur;
                }
                if (stream[c]) break;
                int best = -1;
                for (int k = 0; k < 8; k++) {
                    int nb = D8.nb(c, k, w, h);
                    // Only neighbours whose ascent parent is c qualify; the one with the largest
                    // accumulation is followed.
                    if (nb >= 0 && rd.asc[nb] == c && (best < 0 || rd.acc[nb] > rd.acc[best])) {
                        best = nb;
                    }
                }
                if (best < 0) break; // no further descent along the crest
                c = best;
                down.add(c);
            }
            // Falls back to D8 flow until a stream cell or a cell without a flow direction is
            // reached.
            while (!stream[c] && hy.dir[c] >= 0) {
                c = hy.dir[c];
                down.add(c);
            }
            TerrainGraph.Vertex fv;
            if (stream[c]) {
                fv = snap(c, streamAt, snapR, w, h);
                if (fv == null) {
                    fv = G.addVertex(TerrainGraph.VertexType.SPUR_FOOT, c);
                    streamAt.put(c, fv);
                }
            } else {
                // No stream reached: the spur ends at the coast or map edge.
                endedNoStream++;
                // Counted, but the spur is still kept. Spurs ending at the same cell share one
                // SPUR_END vertex.
                fv = endAt.computeIfAbsent(c, cc -> G.addVertex(TerrainGraph.VertexType.SPUR_END, cc));
            }
            // Peak id in the high 32 bits, foot id in the low bits. Only the first spur per pair
            // is kept.
            if (!spurPairs.add(((long) pv.id << 32) | fv.id)) continue;
            IntList cells = new IntList();
            for (int i = upPath.size() - 1; i >= 0; i--) cells.add(upPath.get(i));
            for (int i = 0; i < down.size(); i++) cells.add(down.get(i));
            // snap may pick a stream vertex on a different cell than c, so that cell is appended.
            if (cells.last() != fv.cell) cells.add(fv.cell);
            spurCells.add(cells.toArray());
            spurEnds.add(new TerrainGraph.Vertex[]{pv, fv});
        }
        log.printf(Locale.ROOT,
                "  spurs: %d kept, %d short branches dropped, %d at saddles dropped, %d end at coast/map edge%n",
                spurCells.size(), droppedShort, droppedSaddle, endedNoStream);

        // ---- knolls ----
        List<List<int[]>> splits = new ArrayList<>(); // per spur: {index into spur cells, knoll index}
        for (int i = 0; i < spurCells.size(); i++) splits.add(new ArrayList<>());
        List<TerrainGraph.Vertex> knolls = new ArrayList<>();
        if (p.knollProminence() > 0 && !spurCells.isEmpty()) {
            findKnolls(g, p, tp, spurCells, splits, knolls, G);
        }

        // ---- emit spurs ----
        Set<String> seenEdges = new HashSet<>();
        for (int s = 0; s < spurCells.size(); s++) {
            int[] cells = spurCells.get(s);
            TerrainGraph.Vertex[] ends = spurEnds.get(s);
            List<int[]> sp = splits.get(s);
            // Split points sorted along the spur, so pieces chain peak, knolls, foot in order.
            sp.sort((x, b) -> Integer.compare(x[0], b[0]));
            TerrainGraph.Vertex prev = ends[0];
            int prevIdx = 0;
            for (int[] cut : sp) {
                TerrainGraph.Vertex kv = knolls.get(cut[1]);
                addSegment(G, TerrainGraph.EdgeType.SPUR, prev, kv, cells, prevIdx, cut[0], seenEdges);
                prev = kv;
                prevIdx = cut[0];
            }
            addSegment(G, TerrainGraph.EdgeType.SPUR, prev, ends[1], cells, prevIdx, cells.length - 1, seenEdges);
        }

        // ---- watercourses ----
        // Each reach follows the D8 flow path cell by cell to the next stream vertex.
        for (TerrainGraph.Vertex v : new ArrayList<>(streamAt.values())) {
            // Outlets have no flow direction and start no reach.
            if (hy.dir[v.cell] < 0) continue; // mouths get no reach
            IntList path = new IntList();
            int c = v.cell;
            path.add(c);
            // The start vertex is stepped past before the test, so every reach has at least two
            // cells.
            do {
                c = hy.dir[c];
                path.add(c);
            } while (!streamAt.containsKey(c));
            // The reach takes the Strahler order of its upstream vertex cell.
            G.addEdge(TerrainGraph.EdgeType.WATERCOURSE, v, streamAt.get(c), path.toArray())
                    .strahler = strahler[v.cell];
        }

        G.finish();
        lap(log, "graph", t0);
        return G;
    }

    /** Adds a spur piece between two split points unless an identical one exists. */
    private static void addSegment(TerrainGraph G, TerrainGraph.EdgeType t, TerrainGraph.Vertex a,
                                   TerrainGraph.Vertex b, int[] cells, int from, int to, Set<String> seen) {
        // Skips self-loops and repeats. The key is directed, so a:b and b:a count as different.
        if (a == b || !seen.add(t + ":" + a.id + ":" + b.id)) return;
        IntList seg = new IntList();
        seg.add(a.cell);
        // Only consecutive duplicate cells are dropped.
        for (int i = from; i <= to; i++) if (cells[i] != seg.last()) seg.add(cells[i]);
        if (seg.last() != b.cell) seg.add(b.cell);
        G.addEdge(t, a, b, seg.toArray());
    }

    /**
     * Finds summits with prominence between the knoll and peak thresholds whose
     * area above the key saddle touches a spur, and records for each such spur
     * the spur cell nearest the summit as a split point.
     */
    private static void findKnolls(Grid g, Params p, Topology tp, List<int[]> spurCells,
                                   List<List<int[]>> splits, List<TerrainGraph.Vertex> knolls, TerrainGraph G) {
        int w = g.w, h = g.h, n = w * h;
        boolean[] onSpur = new boolean[n];
        for (int[] cs : spurCells) for (int c : cs) onSpur[c] = true;
        int[] stamp = new int[n];
        IntList queue = new IntList();
        // Caps the flood size; a summit whose flood reaches it is skipped.
        int cap = 400_000;
        for (int s = 0; s < tp.summits.size(); s++) {
            double pr = tp.prom[s];
            int ks = tp.keySaddle.get(s);
            // Too low, already a peak, or no key saddle.
            if (pr < p.knollProminence() || pr >= p.peakProminence() || ks < 0) continue;
            int top = tp.summits.get(s);
            int floor = tp.rank[ks];
            // Stamps start at 1 so 0 means unvisited; the array is reused across summits without
            // clearing.
            int id = s + 1;
            if (onBorder(top, w, h)) continue;
            // Flood from the summit over cells ranked above the key saddle.
            queue.clear();
            queue.add(top);
            stamp[top] = id;
            boolean touches = false;
            for (int qi = 0; qi < queue.size() && queue.size() < cap; qi++) {
                int c = queue.get(qi);
                touches |= onSpur[c];
                for (int k = 0; k < 8; k++) {
                    int nb = D8.nb(c, k, w, h);
                    // Only cells ranked strictly above the key saddle join the flood.
                    if (nb >= 0 && stamp[nb] != id && tp.rank[nb] > floor) {
                        stamp[nb] = id;
                        queue.add(nb);
                    }
                }
            }
            // Skip summits whose area touches no spur or whose flood hit the cap.
            if (!touches || queue.size() >= cap) continue;

            TerrainGraph.Vertex kv = null;
            for (int si = 0; si < spurCells.size(); si++) {
                int[] cells = spurCells.get(si);
                int best = -1;
                double bd = Double.MAX_VALUE;
                for (int i = 1; i < cells.length - 1; i++) { // never split at the spur ends
                    if (stamp[cells[i]] != id) continue;
                    double d = D8.dist(cells[i], top, w);
                    if (d < bd) { bd = d; best = i; }
                }
                if (best < 0) continue;
                // One knoll vertex per summit, created on the first spur it splits and shared by
                // all the others.
                if (kv == null) {
                    kv = G.addVertex(TerrainGraph.VertexType.KNOLL, top);
                    kv.prominence = pr;
                    knolls.add(kv);
                }
                splits.get(si).add(new int[]{best, knolls.size() - 1});
            }
        }
    }

    // ---------------- helpers ----------------

    /** Strahler order of each stream cell, walking {@code hy.order} backwards. */
    private static int[] strahler(Hydrology hy, boolean[] stream, int[] up, int n) {
        int[] so = new int[n];
        int[] maxUp = new int[n];
        int[] cnt = new int[n];
        // Reading hy.order from the end has to reach each cell after all its upstream cells, or
        // maxUp and cnt are incomplete there.
        for (int p = hy.order.length - 1; p >= 0; p--) {
            int c = hy.order[p];
            if (!stream[c]) continue;
            // Sources get 1. Two tributaries tied at the maximum raise the order: 2 and 2 give 3,
            // while 2 and 1 give 2.
            so[c] = up[c] == 0 ? 1 : (cnt[c] >= 2 ? maxUp[c] + 1 : maxUp[c]);
            int d = hy.dir[c];
            if (d >= 0) {
                if (so[c] > maxUp[d]) {
                    maxUp[d] = so[c];
                    cnt[d] = 1;
                } else if (so[c] == maxUp[d]) {
                    cnt[d]++;
                }
            }
        }
        return so;
    }

    private static TerrainGraph.Vertex snap(int c, Map<Integer, TerrainGraph.Vertex> streamAt, int r, int w, int h) {
        TerrainGraph.Vertex best = null;
        double bd = Double.MAX_VALUE;
        int cx = c % w, cy = c / w;
        for (int y = Math.max(0, cy - r); y <= Math.min(h - 1, cy + r); y++) {
            for (int x = Math.max(0, cx - r); x <= Math.min(w - 1, cx + r); x++) {
                TerrainGraph.Vertex v = streamAt.get(y * w + x);
                if (v == null) continue;
                double d = sq(x - cx) + sq(y - cy);
                // Only vertices inside the circle of radius r count. On equal distance the first
                // in row-major order wins.
                if (d <= r * r && d < bd) {
                    bd = d;
                    best = v;
                }
            }
        }
        return best;
    }

    private static boolean nearAny(int c, int[] cells, double r2, int w) {
        int cx = c % w, cy = c / w;
        for (int s : cells) if (sq(s % w - cx) + sq(s / w - cy) <= r2) return true;
        return false;
    }

    private static double sq(double v) {
        return v * v;
    }

    private static boolean onBorder(int c, int w, int h) {
        int x = c % w, y = c / w;
        return x == 0 || y == 0 || x == w - 1 || y == h - 1;
    }

    /**
     * Returns the new start time so stages can be chained.
     */
    private static long lap(PrintStream log, String what, long t0) {
        long t = System.nanoTime();
        log.printf(Locale.ROOT, "  %-15s %6.2f s%n", what, (t - t0) / 1e9);
        return t;
    }
}
