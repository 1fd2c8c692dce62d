package talveno.minecraft.core;

import java.util.List;

import com.google.common.base.Splitter;

/**
 * The header of one elevation tile, read from its file name: prefix_EEENNNN_ZZ_WWWW_HHHH_&lt;cell&gt;m.&lt;extension&gt;,
 * for example Test_5004508_11_0002_0002_2m.png: the lower left corner at easting EEE km and northing NNNN km, a tile
 * WWWW km wide and HHHH km high, cells of the given size in metres.
 */
public class ArcAsciiFileHeader {

    private final int xllcorner;
    private final int yllcorner;
    private final int numberOfColumns;
    private final int numberOfRows;
    private final int cellSize;

    private ArcAsciiFileHeader(int xllcorner, int yllcorner, int numberOfColumns, int numberOfRows, int cellSize) {
        this.xllcorner = xllcorner;
        this.yllcorner = yllcorner;
        this.numberOfColumns = numberOfColumns;
        this.numberOfRows = numberOfRows;
        this.cellSize = cellSize;
    }

    /**
     * The extension is ignored, so PNG and JPEG XL tile names both parse.
     */
    public static ArcAsciiFileHeader getHeaderFromPng(String fileName) {
        List<String> fields = Splitter.on('_').splitToList(fileName);
        String last = fields.get(fields.size() - 1);
        int unit = last.indexOf("m.");
        if (fields.size() != 6 || unit < 1 || fields.get(1).length() != 7) {
            throw new IllegalArgumentException("Not a tile name of the form prefix_EEENNNN_ZZ_WWWW_HHHH_<cell>m.<extension>: " + fileName);
        }
        String key = fields.get(1);
        int cellSize = Integer.parseInt(last.substring(0, unit));
        return new ArcAsciiFileHeader(Integer.parseInt(key.substring(0, 3)) * 1000, Integer.parseInt(key.substring(3)) * 1000,
                Integer.parseInt(fields.get(3)) * 1000 / cellSize, Integer.parseInt(fields.get(4)) * 1000 / cellSize, cellSize);
    }

    /**
     * @return the easting in metres of the tile's west edge
     */
    public int getXllcorner() {
        return xllcorner;
    }

    /**
     * @return the northing in metres of the tile's south edge
     */
    public int getYllcorner() {
        return yllcorner;
    }

    public int getNumberOfColumns() {
        return numberOfColumns;
    }

    public int getNumberOfRows() {
        return numberOfRows;
    }

    /**
     * @return the cell size in metres
     */
    public int getCellSize() {
        return cellSize;
    }
}
