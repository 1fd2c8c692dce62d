/*
 * Holds the landmark graph over a Grid. Vertices are typed cells whose coordinates and height are
 * read from the grid, and edges are typed chains of cells joining two vertices. addVertex and
 * addEdge assign ids as list positions and register each edge on both of its endpoints. finish
 * then drops edgeless knolls and renumbers, so ids match positions again, which componentCount
 * depends on. The remaining methods only read the graph, to report counts, lengths and
 * connectivity or to write it as GeoJSON.
 */
package talveno.adventure.terraingraph;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The terrain graph: landmark vertices joined by watercourse, ridge and spur edges. */
public final class TerrainGraph {

    public enum VertexType {
        PEAK, SADDLE, KNOLL,                                  // landmarks
        SOURCE, JUNCTION, OUTLET,                             // river topology
        SPUR_FOOT, SPUR_END;                                  // spur break points

        /**
         * SPUR_FOOT counts as on a watercourse but SPUR_END does not, so a spur ending at a foot
         * meets the river network.
         */
        public boolean onWatercourse() {
            return this == SOURCE || this == JUNCTION || this == OUTLET || this == SPUR_FOOT;
        }
    }

    public enum EdgeType { WATERCOURSE, RIDGE, SPUR }

    public static final class Vertex {
        /**
         * Mutable because finish renumbers; after finish it equals the vertex's index in vertices.
         */
        public int id;
        public final VertexType type;
        public final int cell;
        public final double x, y, z;
        /** NaN unless computed. */
        public double prominence = Double.NaN;
        /**
         * Degree list; addEdge appends each edge to both of its endpoints.
         */
        public final List<Edge> edges = new ArrayList<>();

        Vertex(int id, VertexType type, int cell, double x, double y, double z) {
            this.id = id; this.type = type; this.cell = cell; this.x = x; this.y = y; this.z = z;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%s#%d(%.1f, %.1f, z=%.2f)", type, id, x, y, z);
        }
    }

    public static final class Edge {
        public int id;
        public final EdgeType type;
        public final Vertex from, to;
        /** Grid cells along the edge, from -> to, endpoints included. */
        public final int[] cells;
        /**
         * World length: the D8.dist steps between consecutive cells, summed and multiplied by the
         * grid's cell size.
         */
        public final double length;
        /** Strahler order; written out for watercourse edges only. */
        public int strahler;

        Edge(int id, EdgeType type, Vertex from, Vertex to, int[] cells, double length) {
            this.id = id; this.type = type; this.from = from; this.to = to; this.cells = cells; this.length = length;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%s#%d %d->%d len=%.1f", type, id, from.id, to.id, length);
        }
    }

    public final List<Vertex> vertices = new ArrayList<>();
    public final List<Edge> edges = new ArrayList<>();
    final Grid grid;

    TerrainGraph(Grid grid) { this.grid = grid; }

    public Grid getGrid() { return grid; }

    Vertex addVertex(VertexType type, int cell) {
        // The id is the current list size, so ids run 0..size-1 while vertices are only appended.
        Vertex v = new Vertex(vertices.size(), type, cell, grid.x(cell), grid.y(cell), grid.z[cell]);
        vertices.add(v);
        return v;
    }

    Edge addEdge(EdgeType type, Vertex from, Vertex to, int[] cells) {
        double len = 0;
        // For example, steps whose D8.dist values sum to 3 on a grid with cell size 2.0 give a
        // length of 6.0.
        for (int i = 1; i < cells.length; i++) len += D8.dist(cells[i - 1], cells[i], grid.w);
        Edge e = new Edge(edges.size(), type, from, to, cells, len * grid.cell);
        edges.add(e);
        // Registered on both ends, so the written degree counts this edge once at each endpoint.
        from.edges.add(e);
        to.edges.add(e);
        return e;
    }

    /** Drops knolls without edges and renumbers vertices and edges. */
    void finish() {
        // Only isolated knolls are removed, so no edge refers to a removed vertex. Removal shifts
        // later vertices down, which is why ids are renumbered next.
        vertices.removeIf(v -> v.edges.isEmpty() && v.type == VertexType.KNOLL);
        for (int i = 0; i < vertices.size(); i++) vertices.get(i).id = i;
        // No edges are removed here; renumbering them keeps edge ids aligned with their list
        // positions.
        for (int i = 0; i < edges.size(); i++) edges.get(i).id = i;
    }

    /**
     * Counts components with union-find: it starts from one component per vertex and subtracts one
     * each time an edge joins two different roots. For example, three vertices with a single edge
     * 0-1 give 2. Vertex ids serve as array indices, so they must match list positions.
     */
    public int componentCount() {
        int[] parent = new int[vertices.size()];
        for (int i = 0; i < parent.length; i++) parent[i] = i;
        int comps = parent.length;
        for (Edge e : edges) {
            int a = find(parent, e.from.id), b = find(parent, e.to.id);
            if (a != b) { parent[a] = b; comps--; }
        }
        return comps;
    }

    private static int find(int[] parent, int i) {
        // Path halving: each visited node is pointed at its grandparent, which shortens later
        // searches.
        while (parent[i] != i) { parent[i] = parent[parent[i]]; i = parent[i]; }
        return i;
    }

    /** Multi-line human-readable summary. */
    public String summary() {
        // EnumMaps iterate in declaration order, so the report order is fixed and types with no
        // members are left out.
        Map<VertexType, Integer> vc = new EnumMap<>(VertexType.class);
        Map<EdgeType, Integer> ec = new EnumMap<>(EdgeType.class);
        Map<EdgeType, Double> el = new EnumMap<>(EdgeType.class);
        for (Vertex v : vertices) vc.merge(v.type, 1, Integer::sum);
        for (Edge e : edges) {
            ec.merge(e.type, 1, Integer::sum);
            el.merge(e.type, e.length, Double::sum);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Vertices: ").append(vertices.size()).append('\n');
        for (var en : vc.entrySet())
            sb.append(String.format(Locale.ROOT, "  %-10s %6d%n", en.getKey(), en.getValue()));
        sb.append("Edges: ").append(edges.size()).append('\n');
        for (var en : ec.entrySet())
            sb.append(String.format(Locale.ROOT, "  %-11s %6d   total length %.0f%n",
                    en.getKey(), en.getValue(), el.get(en.getKey())));
        sb.append("Connected components: ").append(componentCount()).append('\n');
        return sb.toString();
    }

    /** Vertices as Points (with z), edges as LineStrings. */
    public void writeGeoJson(Path out) throws IOException {
        // Files.newBufferedWriter creates or truncates the file and writes UTF-8;
        // try-with-resources closes it even when a write throws.
        try (BufferedWriter w = Files.newBufferedWriter(out)) {
            w.write("{\"type\":\"FeatureCollection\",\"features\":[\n");
            // Shared across vertices and edges, so a comma precedes every feature except the very
            // first.
            boolean first = true;
            for (Vertex v : vertices) {
                if (!first) w.write(",\n");
                first = false;
                // Locale.ROOT keeps the decimal separator a dot whatever the default locale, as
                // JSON needs. Prominence is written only when it is not NaN.
                w.write(String.format(Locale.ROOT,
                        "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[%.2f,%.2f,%.2f]},"
                      + "\"properties\":{\"kind\":\"vertex\",\"id\":%d,\"type\":\"%s\",\"z\":%.2f%s,\"degree\":%d}}",
                        v.x, v.y, v.z, v.id, v.type, v.z,
                        Double.isNaN(v.prominence) ? "" : String.format(Locale.ROOT, ",\"prominence\":%.2f", v.prominence),
                        v.edges.size()));
            }
            StringBuilder sb = new StringBuilder();
            for (Edge e : edges) {
                if (!first) w.write(",\n");
                first = false;
                // One builder is reused for each edge's feature and cleared before each use.
                sb.setLength(0);
                sb.append("{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[");
                for (int i = 0; i < e.cells.length; i++) {
                    int c = e.cells[i];
                    if (i > 0) sb.append(',');
                    sb.append(String.format(Locale.ROOT, "[%.2f,%.2f,%.2f]", grid.x(c), grid.y(c), grid.z[c]));
                }
                // drop is start height minus end height, so a positive value means the edge ends
                // lower than it starts. Strahler order is appended only for watercourse edges.
                sb.append(String.format(Locale.ROOT,
                        "]},\"properties\":{\"kind\":\"edge\",\"id\":%d,\"type\":\"%s\",\"from\":%d,\"to\":%d,"
                      + "\"length\":%.1f,\"drop\":%.2f%s}}",
                        e.id, e.type, e.from.id, e.to.id, e.length, e.from.z - e.to.z,
                        e.type == EdgeType.WATERCOURSE ? ",\"strahler\":" + e.strahler : ""));
                w.write(sb.toString());
            }
            w.write("\n]}\n");
        }
    }
}
