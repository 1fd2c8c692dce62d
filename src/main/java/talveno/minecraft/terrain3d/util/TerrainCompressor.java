package talveno.minecraft.terrain3d.util;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stores an elevation tile as a 16-bit greyscale PNG: pixel (x, y) holds round((h + 500) * scale) for the elevation h
 * in metres of data[x][y], so heights from -500m up to (65535 / scale - 500)m keep a precision of 1/scale m.
 * AwtImageReader reads the same encoding back: h = value / scale - 500.
 */
public final class TerrainCompressor {

    /**
     * Metres added before scaling, so that heights down to -500m stay positive.
     */
    private static final int ELEVATION_OFFSET = 500;

    private TerrainCompressor() {
    }

    /**
     * @param data elevations indexed [x][y], y = 0 at the northern edge, with no NaN
     */
    public static void compressData(float[][] data, File pngFile, int scale) throws IOException {
        BufferedImage image = new BufferedImage(data.length, data[0].length, BufferedImage.TYPE_USHORT_GRAY);
        WritableRaster raster = image.getRaster();
        for (int x = 0; x < data.length; x++) {
            for (int y = 0; y < data[x].length; y++) {
                long value = Math.round((data[x][y] + ELEVATION_OFFSET) * (double) scale);
                raster.setSample(x, y, 0, (int) Math.max(0, Math.min(0xFFFF, value)));
            }
        }
        if (!ImageIO.write(image, "png", pngFile)) {
            throw new IOException("No PNG writer for " + pngFile);
        }
    }
}
