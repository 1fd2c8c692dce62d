package talveno.adventure.terraingraph;

import java.util.ArrayList;
import java.util.List;

/**
 * The <em>merge tree</em> of a {@link Grid}'s land cells. We sort the land cells
 * by height and sweep from high to low, keeping a union-find of the regions
 * reached so far; each new land cell either starts a summit, joins a single
 * region, or is the <em>saddle</em> where two or more regions meet. Merges in
 * which a losing summit rises at least {@code minProm} above the saddle are
 * recorded as {@link Event}s, and every summit gets its prominence.
 */
final class Topology {
    /**
     * One merge. summits and entries are parallel: per region meeting at the cell, its summit id
     * and its highest neighbour of the cell.
     */
    record Event(int cell, int[] summits, int[] entries) {}

    final List<Event> events = new ArrayList<>();

    final IntList summits = new IntList();
    /** Per summit: the saddle where it finally drains, or {@code -1}. */
    final IntList keySaddle = new IntList();

    /** Topographic prominence of each {@link #summits summit}. */
    final double[] prom;

    /** Height rank of every land cell (higher is higher); {@code -1} for sea. */
    final int[] rank;

    Topology(Grid g, double minProm) {
        int w = g.w, h = g.h, n = w * h;
        int nl = 0;
        for (int i = 0; i < n; i++) if (g.land(i)) nl++;
        long[] order = new long[nl];
        int m = 0;
        for (int i = 0; i < n; i++) if (g.land(i)) {
            int b = Float.floatToIntBits(g.z[i]);
            b ^= (b >> 31) & 0x7fffffff; // make the float bits sort like the heights
            // Height in the high 32 bits, cell index in the low; equal heights sort by index, and
            // (int) recovers the cell.
            order[m++] = ((long) b << 32) | (i & 0xffffffffL);
        }
        java.util.Arrays.sort(order);

        rank = new int[n];
        java.util.Arrays.fill(rank, -1);
        // Ranks are distinct even for equal heights, so every comparison below has a strict
        // winner.
        for (int p = 0; p < nl; p++) rank[(int) order[p]] = p;

        int[] parent = new int[n]; // union-find forest; -1 = not reached yet
        java.util.Arrays.fill(parent, -1);
        int[] compSummit = new int[n]; // summit id of a region root
        // Sized for the eight neighbour directions probed per cell.
        int[] roots = new int[8];
        int[] entries = new int[8];

        // Sweep from highest rank down, so every reached neighbour is higher than c.
        for (int p = nl - 1; p >= 0; p--) {
            int c = (int) order[p];
            int nr = 0;
            for (int k = 0; k < 8; k++) {
                int nb = D8.nb(c, k, w, h);
                // Sea cells are never reached, so they never join a region.
                if (nb < 0 || parent[nb] == -1) continue;
                int r = find(parent, nb);
                int j = 0;
                while (j < nr && roots[j] != r) j++;
                if (j == nr) {
                    roots[nr] = r; entries[nr] = nb; nr++;
                } else if (rank[nb] > rank[entries[j]]) {
                    entries[j] = nb; // keep the highest neighbour in each region as its entry
                }
            }

            // No higher neighbour: c is a local maximum and starts a summit.
            if (nr == 0) {
                parent[c] = c;
                compSummit[c] = summits.size();
                summits.add(c);
                keySaddle.add(-1);
                continue;
            }

            // The region with the highest summit survives; the others end at this cell.
            int win = 0;
            for (int j = 1; j < nr; j++) {
                if (rank[summits.get(compSummit[roots[j]])] > rank[summits.get(compSummit[roots[win]])]) {
                    win = j;
                }
            }
            int wr = roots[win];
            parent[c] = wr;
            // Only one region touches c, so it grows with no saddle.
            if (nr < 2) continue;
            boolean significant = false;
            for (int j = 0; j < nr; j++) {
                if (j == win) continue;
                int s = compSummit[roots[j]];
                // Set once per summit: after this its region's root carries the winner's summit.
                keySaddle.set(s, c);
                if (g.z[summits.get(s)] - g.z[c] >= minProm) significant = true;
                parent[roots[j]] = wr;
            }
            // The event lists every region meeting here, including the winner.
            if (significant) {
                int[] ss = new int[nr], ee = new int[nr];
                for (int j = 0; j < nr; j++) {
                    ss[j] = compSummit[roots[j]];
                    ee[j] = entries[j];
                }
                events.add(new Event(c, ss, ee));
            }
        }

        // Summits that never lose a merge measure their prominence from the
        // lowest land cell.
        double minZ = nl > 0 ? g.z[(int) order[0]] : 0;
        prom = new double[summits.size()];
        for (int s = 0; s < prom.length; s++) {
            int ks = keySaddle.get(s);
            prom[s] = g.z[summits.get(s)] - (ks >= 0 ? g.z[ks] : minZ);
        }
    }

    private static int find(int[] p, int i) {
        while (p[i] != i) {
            // Path halving keeps chains short, as unions link roots without ranks.
            p[i] = p[p[i]];
            i = p[i];
        }
        return i;
    }


}
