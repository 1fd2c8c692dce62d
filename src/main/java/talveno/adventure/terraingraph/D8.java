/*
 * Neighbour helpers for a grid stored row by row, where cell (x, y) has index y*w+x. DX and DY
 * give the eight offsets, and DIST gives each step's length: 1 straight, √2 diagonal.
 */
package talveno.adventure.terraingraph;

final class D8 {
    static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1};
    static final int[] DY = {0, 1, 1, 1, 0, -1, -1, -1};
    static final double R2 = Math.sqrt(2);
    static final double[] DIST = {1, R2, 1, R2, 1, R2, 1, R2};

    private D8() {}

    /** Neighbour index in direction {@code k}, or -1 off-grid. */
    static int nb(int i, int k, int w, int h) {
        int x = i % w + DX[k];
        int y = i / w + DY[k];
        return x < 0 || y < 0 || x >= w || y >= h ? -1 : y * w + x;
    }

    static double dist(int a, int b, int w) {
        int dx = a % w - b % w;
        int dy = a / w - b / w;
        return Math.sqrt((double) dx * dx + (double) dy * dy);
    }
}
