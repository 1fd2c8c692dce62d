package talveno.adventure.terraingraph;

import java.util.Arrays;

/**
 * Depression-filled D8 hydrology. Sinks are raised to their spill elevation (priority flood)
 * so every land cell drains to a sea/edge outlet.
 */
final class Hydrology {
  /** Filled elevation per cell (ties broken by the next representable value). */
  final double[] filled;
  /** Steepest-descent downstream neighbor cell, or -1 for outlets, non-land and unrouted cells. */
  final int[] dir;
  /** Number of land cells draining through each cell (including itself). */
  final int[] acc;
  /** Land cells in flood (ascending-filled) order; processing in reverse gives drainage order. */
  final int[] order;

  Hydrology(Grid g) {
    int w = g.w, h = g.h, n = w * h;
    filled = new double[n];
    dir = new int[n];
    acc = new int[n];
    Arrays.fill(dir, -1);

    boolean[] seen = new boolean[n];
    boolean[] outlet = new boolean[n];
    Heap q = new Heap(1 << 16, false); // min-heap on elevation
    int land = 0;
    for (int i = 0; i < n; i++) {
      if (!g.land(i)) continue;
      land++;
      int x = i % w, y = i / w;
      boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
      // Cells on the grid border or next to any non-land cell become outlets, seeded at their own
      // elevation.
      for (int k = 0; !edge && k < 8; k++) {
        if (!g.land(D8.nb(i, k, w, h))) edge = true; // touches a non-land cell
      }
      if (edge) {
        outlet[i] = true;
        seen[i] = true;
        filled[i] = g.z[i];
        q.push(filled[i], i);
      }
    }
    order = new int[land];
    int m = 0;
    while (!q.isEmpty()) {
      int c = q.pop();
      order[m++] = c;
      for (int k = 0; k < 8; k++) {
        int nb = D8.nb(c, k, w, h);
        // Marking a cell seen when it is pushed keeps it in the heap only once.
        if (nb < 0 || seen[nb] || !g.land(nb)) continue;
        seen[nb] = true;
        // nextUp puts every filled cell strictly above the cell that reached it. A pit at 10
        // beside a filled 12 becomes the next double above 12.
        filled[nb] = Math.max(g.z[nb], Math.nextUp(filled[c]));
        q.push(filled[nb], nb);
      }
    }

    // Steepest descent on the filled surface. Strict descent guarantees acyclic routing;
    // ties leave the cell unrouted.
    for (int c = 0; c < n; c++) {
      if (!g.land(c) || outlet[c]) continue;
      int best = -1;
      // Starting at 0 with a strict test accepts only downhill neighbors.
      double bestS = 0;
      for (int k = 0; k < 8; k++) {
        int nb = D8.nb(c, k, w, h);
        if (nb < 0 || !g.land(nb)) continue;
        double s = (filled[c] - filled[nb]) / D8.DIST[k];
        if (s > bestS) {
          bestS = s;
          best = nb;
        }
      }
      dir[c] = best;
    }

    // Upstream area: every cell contributes 1 to its target, accumulate in drainage order.
    for (int p = m - 1; p >= 0; p--) {
      // Pops come out in ascending filled order and dir always points lower, so the reverse walk
      // handles every upstream cell before its target.
      int c = order[p];
      acc[c] += 1;
      if (dir[c] >= 0) acc[dir[c]] += acc[c];
    }
  }
}
