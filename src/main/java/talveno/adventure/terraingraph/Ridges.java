package talveno.adventure.terraingraph;

import java.util.Arrays;

/**
 * Ridge net grown outward from the peaks.
 *
 * <p>The flood is a priority flood seeded at the peaks: each cell is keyed by
 * the lower of its own rank and the rank of the cell that reached it, with
 * ties broken by discovery order (earlier first). Every reached cell then
 * points to its steepest neighbour with a higher key, which turns the flood
 * into a tree rooted at the peaks.</p>
 */
final class Ridges {

    final double[] cut;   // lowest elevation along the flood path from a peak; NaN = not reached
    final int[] asc;      // ascending neighbour; -1 = peak or none
    final int[] acc;      // cells whose ascent passes through here, self included
    final float[] reach;  // distance in cells to the farthest cell ascending through here

    Ridges(Grid grid, int[] rank, int[] peakIndices) {
        int w = grid.w, h = grid.h, n = w * h;
        cut = new double[n];
        asc = new int[n];
        acc = new int[n];
        reach = new float[n];
        Arrays.fill(cut, Double.NaN);
        Arrays.fill(asc, -1);

        // key = rank in the high 32 bits, a falling counter in the low 32 bits,
        // so equal ranks pop in the order they were pushed.
        long[] key = new long[n];
        boolean[] isPeak = new boolean[n];
        LongHeap heap = new LongHeap(1 << 16);
        // Counts down from 2^32 - 1, so in this max-heap an earlier push has larger low bits and
        // wins a tie. Each cell is pushed at most once, so an int-sized grid cannot use up the
        // counter.
        long seq = 0xFFFFFFFFL;
        for (int p : peakIndices) {
            isPeak[p] = true;
            cut[p] = grid.z[p];
            key[p] = ((long) rank[p] << 32) | seq--;
            heap.push(key[p], p);
        }
        IntList flood = new IntList();

        while (!heap.isEmpty()) {
            int c = heap.pop();
            flood.add(c);
            int cr = (int) (key[c] >>> 32);
            for (int d = 0; d < 8; d++) {
                int nb = D8.nb(c, d, w, h);
                // cut is set at push time, so a non-NaN cut means the cell is already queued.
                // Cells that are not land are never reached and keep a NaN cut and asc = -1.
                if (nb < 0 || !Double.isNaN(cut[nb]) || !grid.land(nb)) continue;
                cut[nb] = Math.min(grid.z[nb], cut[c]);
                // The new key is always below the popping cell's key: either its rank is lower, or
                // the rank is equal and the counter is smaller. Keys therefore fall strictly along
                // the flood, and pops come out in strictly descending key order.
                key[nb] = ((long) Math.min(rank[nb], cr) << 32) | seq--;
                heap.push(key[nb], nb);
            }
        }

        for (int k = 0; k < flood.size(); k++) {
            int c = flood.get(k);
            // Peaks are the roots of the tree and keep asc = -1.
            if (isPeak[c]) continue;
            int best = -1; double bestGrad = -1;
            for (int d = 0; d < 8; d++) {
                int nb = D8.nb(c, d, w, h);
                // Only strictly higher keys qualify, so following asc always climbs and can never
                // loop. The cell that reached this one qualifies and has a cut no lower than this
                // cell's, so best gets set.
                if (nb < 0 || Double.isNaN(cut[nb]) || key[nb] <= key[c]) continue;
                double g = (cut[nb] - cut[c]) / D8.DIST[d];
                if (g > bestGrad || (g == bestGrad && key[nb] > key[best])) { bestGrad = g; best = nb; }
            }
            asc[c] = best;
        }

        // Every asc target has a higher key and was popped earlier. Walking the flood backwards
        // therefore finishes each cell before adding it into its target.
        for (int k = flood.size() - 1; k >= 0; k--) {
            int c = flood.get(k);
            acc[c]++;
            int t = asc[c];
            if (t >= 0) {
                acc[t] += acc[c];
                reach[t] = (float) Math.max(reach[t], reach[c] + D8.dist(c, t, w));
            }
        }
    }

    /** Accumulated cell count divided by reach plus one. */
    double convergence(int c) {
        // Adding one makes a cell with reach 0 divide by 1. For example, acc 9 and reach 2 give
        // 3.0.
        return acc[c] / (reach[c] + 1.0);
    }

    /** Cells from {@code start} up to its summit, inclusive. */
    IntList ascend(int start) {
        IntList path = new IntList();
        int t = start;
        path.add(t);
        // Ends at a peak, or at start itself when the flood never reached that cell.
        while (asc[t] >= 0) { t = asc[t]; path.add(t); }
        return path;
    }

    /**
     * Max-heap of long keys with int payloads that doubles its arrays when full. pop() needs a
     * non-empty heap.
     */
    private static final class LongHeap {
        private long[] k;
        private int[] v;
        private int size;

        LongHeap(int cap) {
            k = new long[cap];
            v = new int[cap];
        }

        boolean isEmpty() { return size == 0; }

        void push(long key, int val) {
            if (size == k.length) {
                k = Arrays.copyOf(k, size * 2);
                v = Arrays.copyOf(v, size * 2);
            }
            int i = size++;
            while (i > 0) {
                int p = (i - 1) >> 1;
                if (key <= k[p]) break;
                k[i] = k[p]; v[i] = v[p]; i = p;
            }
            k[i] = key; v[i] = val;
        }

        int pop() {
            int top = v[0];
            if (--size > 0) {
                long key = k[size]; int val = v[size];
                int i = 0;
                while (true) {
                    int c = 2 * i + 1;
                    if (c >= size) break;
                    // Moves down into the larger child, so the parent stays no smaller than both
                    // children.
                    if (c + 1 < size && k[c + 1] > k[c]) c++;
                    if (k[c] <= key) break;
                    k[i] = k[c]; v[i] = v[c]; i = c;
                }
                k[i] = key; v[i] = val;
            }
            return top;
        }
    }
}
