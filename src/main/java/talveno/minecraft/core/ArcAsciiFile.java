package talveno.minecraft.core;

/**
 * The elevations of one tile in metres, as in an ESRI ASCII grid: indexed [column][row], row 0 at the northern
 * edge.
 */
public class ArcAsciiFile {

    private final ArcAsciiFileHeader header;
    private final float[][] data;

    public ArcAsciiFile(ArcAsciiFileHeader header, float[][] data) {
        this.header = header;
        this.data = data;
    }

    public float[][] getData() {
        return data;
    }

    public int getXllcorner() {
        return header.getXllcorner();
    }

    public int getYllcorner() {
        return header.getYllcorner();
    }

    public int getNumberOfRows() {
        return header.getNumberOfRows();
    }

    public int getNumberOfColumns() {
        return header.getNumberOfColumns();
    }

    /**
     * @return the elevation of the cell holding the point, given in the grid's metres
     */
    float getElevation(Point ascPoint) {
        int cellSize = header.getCellSize();
        int column = Math.floorDiv(ascPoint.getX() - getXllcorner(), cellSize);
        int row = getNumberOfRows() - 1 - Math.floorDiv(ascPoint.getY() - getYllcorner(), cellSize);
        return data[column][row];
    }
}
