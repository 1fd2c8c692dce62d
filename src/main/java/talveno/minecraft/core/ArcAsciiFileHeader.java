package talveno.minecraft.core;

import java.util.List;

import com.google.common.base.Splitter;

/**
 * The header of one elevation tile, read from its file name: prefix_EEENNNN_ZZ_WWWW_HHHH_&lt;cell&gt;m.&lt;extension&gt;,
 * for example Test_5004508_11_0002_0002_2m.png.
 */
public class ArcAsciiFileHeader {

    private final int cellSize;

    private ArcAsciiFileHeader(int cellSize) {
        this.cellSize = cellSize;
    }

    /**
     * The extension is ignored, so PNG and JPEG XL tile names both parse.
     */
    public static ArcAsciiFileHeader getHeaderFromPng(String fileName) {
        List<String> fields = Splitter.on('_').splitToList(fileName);
        String last = fields.get(fields.size() - 1);
        int unit = last.indexOf("m.");
        if (fields.size() != 6 || unit < 1) {
            throw new IllegalArgumentException("Not a tile name of the form prefix_EEENNNN_ZZ_WWWW_HHHH_<cell>m.<extension>: " + fileName);
        }
        return new ArcAsciiFileHeader(Integer.parseInt(last.substring(0, unit)));
    }

    /**
     * @return the cell size in metres
     */
    public int getCellSize() {
        return cellSize;
    }
}
