package talveno.minecraft.terrain3d;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the georeferencing keys of a GeoTIFF file.
 */
public class TiffFile {

    private static final int GEO_KEY_DIRECTORY = 34735;
    private static final int PROJECTED_CS_TYPE_GEO_KEY = 3072;
    private static final int USER_DEFINED = 32767;

    /**
     * @return the EPSG code of the file's projected coordinate system as digits, e.g. "26911", or null when the file
     * names none or a user-defined one
     */
    public static String calculateEPSGCode(File tiff) throws IOException {
        try (ImageInputStream stream = ImageIO.createImageInputStream(tiff)) {
            if (stream == null) {
                throw new IOException("Cannot open " + tiff);
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) {
                throw new IOException("Not a TIFF file: " + tiff);
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(stream, true, false);
                TIFFField keys = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0)).getTIFFField(GEO_KEY_DIRECTORY);
                if (keys == null) {
                    return null;
                }
                // A header of four shorts, then four shorts a key: id, location (0 = the value itself), count, value.
                for (int i = 4; i + 3 < keys.getCount(); i += 4) {
                    if (keys.getAsInt(i) == PROJECTED_CS_TYPE_GEO_KEY && keys.getAsInt(i + 1) == 0) {
                        int code = keys.getAsInt(i + 3);
                        return code == USER_DEFINED ? null : String.valueOf(code);
                    }
                }
                return null;
            } finally {
                reader.dispose();
            }
        }
    }
}
