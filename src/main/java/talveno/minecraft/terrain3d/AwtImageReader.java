package talveno.minecraft.terrain3d;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Reads an elevation tile written by TerrainCompressor: a 16-bit greyscale image whose pixel (x, y) holds
 * round((h + 500) * scale) for the elevation h in metres.
 */
public class AwtImageReader {

    private static final int ELEVATION_OFFSET = 500;

    private final int scale;

    public AwtImageReader(int scale) {
        this.scale = scale;
    }

    /**
     * @return the elevations in metres indexed [x][y], y = 0 at the northern edge
     */
    public float[][] readElevations(File imageFile) throws IOException {
        BufferedImage image = ImageIO.read(imageFile);
        if (image == null) {
            throw new IOException("Not a readable image: " + imageFile);
        }
        Raster raster = image.getRaster();
        float[][] data = new float[image.getWidth()][image.getHeight()];
        int[] row = new int[image.getWidth()];
        for (int y = 0; y < data[0].length; y++) {
            raster.getSamples(0, y, row.length, 1, 0, row);
            for (int x = 0; x < row.length; x++) {
                data[x][y] = row[x] / (float) scale - ELEVATION_OFFSET;
            }
        }
        return data;
    }
}
