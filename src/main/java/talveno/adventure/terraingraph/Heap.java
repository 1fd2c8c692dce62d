/*
 * Keeps keys and values in parallel arrays as an implicit binary tree, with the children of index
 * i at 2i+1 and 2i+2. push moves a hole up from the end, and pop moves the last entry down from
 * the root. Hydrology uses it as a min-heap for its flood queue and checks isEmpty before each
 * pop.
 */
package talveno.adventure.terraingraph;

import java.util.Arrays;

/** Binary heap of (double key, int value); min-heap by default, max-heap if {@code max}. */
final class Heap {
  private double[] k;
  private int[] v;
  private int n;
  private final boolean max;

  Heap(int capacity, boolean max) {
    this.k = new double[Math.max(16, capacity)];
    this.v = new int[k.length];
    this.max = max;
  }

  boolean isEmpty() {
    return n == 0;
  }

  private boolean before(double a, double b) {
    return max ? a > b : a < b;
  }

  void push(double key, int val) {
    // Capacity doubles when full; the constructor's floor of 16 keeps n*2 above zero.
    if (n == k.length) {
      k = Arrays.copyOf(k, n * 2);
      v = Arrays.copyOf(v, n * 2);
    }
    int i = n++;
    while (i > 0) {
      int p = (i - 1) >> 1;
      if (before(key, k[p])) {
        k[i] = k[p];
        v[i] = v[p];
        i = p;
      } else break;
    }
    k[i] = key;
    v[i] = val;
  }

  int pop() {
    int top = v[0];
    n--;
    if (n > 0) {
      double key = k[n];
      int val = v[n];
      int i = 0;
      while (true) {
        int l = 2 * i + 1;
        if (l >= n) break;
        int r = l + 1;
        // Pick whichever child should come first; r is checked against n because the last parent
        // may have only a left child.
        int c = (r < n && before(k[r], k[l])) ? r : l;
        if (before(k[c], key)) {
          k[i] = k[c];
          v[i] = v[c];
          i = c;
        } else break;
      }
      k[i] = key;
      v[i] = val;
    }
    return top;
  }
}
