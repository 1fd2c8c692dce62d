/*
 * Generates a square heightmap whose landforms are placed by hand, so the expected graph is known
 * in advance. Gaussian bumps form the peaks, a ridge runs along a main divide, tapering ridges run
 * along spur segments, and there is one small knoll. All of these sit on a base that falls
 * southward, with a little seeded noise added. Ground-truth cells of the peaks and knoll are kept
 * for the test to compare against, and heights are rounded to hundredths and wrapped in a Grid.
 */
package talveno.adventure.terraingraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Synthetic land mass with a known ground-truth graph: four peaks on a main
 * divide, with spurs running off them and one knoll, on a base slope that
 * falls towards the sea.
 */
public final class Synthetic {

    public final Grid grid;
    /** Ground-truth peak positions as {col, row}, west to east. */
    public final List<int[]> peaks = new ArrayList<>();
    /** Ground-truth knoll position {col, row}. */
    public int[] knoll;
    /**
     * The grid side, kept so that cell can turn {col, row} pairs into row-major indices.
     */
    private final int N;

    public Synthetic(int n, double cell, long seed) {
        this.N = n;
        float[] z = new float[n * n];
        // {x fraction, y fraction, summit height}
        double[][] P = {{0.15, 0.30, 230}, {0.40, 0.31, 300}, {0.65, 0.33, 260}, {0.88, 0.35, 205}};
        // {start x, start y, end x, end y, height}
        double[][] spurs = {
            {0.15, 0.30, 0.10, 0.80,  95},
            {0.40, 0.31, 0.33, 0.82, 110},
            {0.40, 0.31, 0.52, 0.78,  90},
            {0.65, 0.33, 0.70, 0.84, 105},
            {0.88, 0.35, 0.92, 0.75,  80},
            {0.40, 0.31, 0.42, 0.05,  60},
            {0.65, 0.33, 0.62, 0.06,  55}};
        double[] knoll = {0.355, 0.56, 22};

        // Fractions are truncated to whole cells; with n = 1500 the first peak lands at column
        // 225, row 450.
        for (double[] p : P)
            peaks.add(new int[]{(int) (p[0] * n), (int) (p[1] * n)});
        this.knoll = new int[]{(int) (knoll[0] * n), (int) (knoll[1] * n)};

        for (int r = 0; r < n; r++) {
            for (int c = 0; c < n; c++) {
                double fx = (c + 0.5) / n, fy = (r + 0.5) / n;
                // The base falls from about 132 at the top row to about -18 at the bottom,
                // crossing zero near fy = 0.88.
                double h = 150.0 * (1 - fy) - 18;                     // base slope to the sea
                h += 25 * Math.exp(-sq((fy - 0.05) / 0.12));
                h += 110 * Math.exp(-sq(segDist(fx, fy, 0.05, 0.29, 0.95, 0.36)) / (2 * sq(0.045))); // main divide
                for (double[] p : P)
                    h += p[2] * Math.exp(-(sq(fx - p[0]) + sq(fy - p[1])) / (2 * sq(0.05)));
                for (double[] s : spurs) {
                    double t = segT(fx, fy, s[0], s[1], s[2], s[3]);
                    double d = segDist(fx, fy, s[0], s[1], s[2], s[3]);
                    // Spur height falls linearly from full strength at the start (t = 0) to
                    // nothing at the end (t = 1), so each spur descends away from its peak.
                    h += s[4] * (1 - t) * Math.exp(-sq(d) / (2 * sq(0.022)));
                }
                h += knoll[2] * Math.exp(-(sq(fx - knoll[0]) + sq(fy - knoll[1])) / (2 * sq(0.012)));
                // Four seeded octaves with amplitudes summing to 5.25 keep the noise small beside
                // the landform heights.
                h += 3.0 * noise(c / 80.0, r / 80.0, seed)
                   + 1.5 * noise(c / 37.0, r / 37.0, seed + 1)
                   + 0.6 * noise(c / 15.0, r / 15.0, seed + 2)
                   + 0.15 * noise(c / 4.0, r / 4.0, seed + 3);
                // Stored row-major, rounded to hundredths.
                z[r * n + c] = Math.round(h * 100.0) / 100.0F;
            }
        }
        grid = new Grid(n, n, cell, 0, 0, 0, z);
    }

    /**
     * Returns the row-major index of any {col, row} pair, the knoll included.
     */
    public int cell(int[] peak) { return peak[1] * N + peak[0]; }

    /**
     * Projects the point onto segment AB and clamps the parameter to [0, 1], so a point beyond
     * either end measures to that end.
     */
    private static double segT(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay;
        double t = ((px - ax) * dx + (py - ay) * dy) / (dx * dx + dy * dy);
        return Math.max(0, Math.min(1, t));
    }

    private static double segDist(double px, double py, double ax, double ay, double bx, double by) {
        double t = segT(px, py, ax, ay, bx, by);
        return Math.hypot(px - (ax + t * (bx - ax)), py - (ay + t * (by - ay)));
    }

    private static double sq(double x) { return x * x; }

    /** Smooth 2-D value noise in roughly [-1, 1]. */
    static double noise(double x, double y, long seed) {
        int xi = (int) Math.floor(x), yi = (int) Math.floor(y);
        double fx = x - xi, fy = y - yi;
        // The smoothstep fade 3f^2 - 2f^3 gives zero slope at lattice borders; for example, f =
        // 0.25 becomes 0.15625.
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        double a = hash(xi, yi, seed), b = hash(xi + 1, yi, seed);
        double a2 = hash(xi, yi + 1, seed), b2 = hash(xi + 1, yi + 1, seed);
        // Blends the four corner values bilinearly; since each corner lies in [-1, 1), so does the
        // result.
        return a + (b - a) * fx + (a2 + (b2 - a2) * fx - (a + (b - a) * fx)) * fy;
    }

    private static double hash(int x, int y, long seed) {
        long h = seed * 0x9E3779B97F4A7C15L + x * 0xBF58476D1CE4E5B9L + y * 0x94D049BB133111EBL;
        h ^= h >>> 31; h *= 9202493588570546565L; h ^= h >>> 27; h *= -9089707755183418291L; h ^= h >>> 33;
        // Multiply and xor-shift rounds mix the seed and coordinates; the top 53 bits form a
        // double in [0, 1), which is then mapped to [-1, 1).
        return (h >>> 11) * 0x1.0p-53 * 2 - 1;
    }
}
