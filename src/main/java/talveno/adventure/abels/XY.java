package talveno.adventure.abels;

/**
 * A cell of an elevation grid: x grows east, y grows south.
 */
public class XY {
    final int x;
    final int y;

    public XY(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
