package talveno.adventure.terraingraph;

import java.util.Arrays;

/** Growable list of primitive ints, so large cell lists are kept without boxing. */
final class IntList {
  private int[] a = new int[16];
  private int n;

  void add(int value) {
    if (n == a.length) a = Arrays.copyOf(a, n * 2);
    a[n++] = value;
  }

  int get(int index) {
    if (index >= n) throw new IndexOutOfBoundsException(index);
    return a[index];
  }

  void set(int index, int value) {
    if (index >= n) throw new IndexOutOfBoundsException(index);
    a[index] = value;
  }

  int size() {
    return n;
  }

  int last() {
    return a[n - 1];
  }

  void clear() {
    n = 0;
  }

  /** A new array of exactly {@link #size()} elements. */
  int[] toArray() {
    return Arrays.copyOf(a, n);
  }
}
