package talveno.osm.mappanel;

/**
 * A pixel position with integer coordinates; y points down.
 */
public final class Point {
    private final int x;
    private final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Euclidean distance in pixels.
     */
    public double distance(Point other) {
        return Math.hypot(x - other.x, y - other.y);
    }
}
