// Stand-in for GeoTools' org.geotools.gce.geotiff.GeoTiffReader (GeoTools is not served by the package registry
// here): only the members UsgsTileConverter calls. It reads the GeoTIFF with the JDK's javax.imageio TIFF reader:
// the size, the extent from the ModelTiepoint and ModelPixelScale tags (pixel corners, also for PixelIsPoint files),
// the GDAL_NODATA value, and the raster block by block as UsgsTileConverter asks for it. Files that use the
// floating-point predictor (3) cannot be read by the JDK reader.
package org.geotools.gce.geotiff;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFImageReadParam;
import javax.imageio.stream.ImageInputStream;

import org.geotools.api.coverage.grid.GridEnvelope;
import org.geotools.api.parameter.GeneralParameterValue;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.geometry.GeneralBounds;
import org.geotools.util.factory.Hints;

public class GeoTiffReader {

    private static final int MODEL_PIXEL_SCALE = 33550;
    private static final int MODEL_TIEPOINT = 33922;
    private static final int GEO_KEY_DIRECTORY = 34735;
    private static final int GDAL_NODATA = 42113;
    private static final int GT_RASTER_TYPE_GEO_KEY = 1025;
    private static final int RASTER_PIXEL_IS_POINT = 2;

    private final ImageInputStream stream;
    private final ImageReader reader;
    private final int width;
    private final int height;
    private final GeneralBounds envelope;
    private final Double noData;

    public GeoTiffReader(File file, Hints hints) throws IOException {
        stream = ImageIO.createImageInputStream(file);
        if (stream == null) {
            throw new IOException("Cannot open " + file);
        }
        Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
        if (!readers.hasNext()) {
            stream.close();
            throw new IOException("Not a TIFF file: " + file);
        }
        reader = readers.next();
        reader.setInput(stream, false, false);
        try {
            // The reader keeps tags it does not know, such as GDAL_NODATA, only when its first read asks for them.
            TIFFImageReadParam param = new TIFFImageReadParam();
            param.setReadUnknownTags(true);
            param.setSourceRegion(new Rectangle(0, 0, 1, 1));
            reader.read(0, param);
            TIFFDirectory directory = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
            width = reader.getWidth(0);
            height = reader.getHeight(0);
            envelope = readEnvelope(directory, file);
            TIFFField noDataField = directory.getTIFFField(GDAL_NODATA);
            noData = noDataField == null ? null : parseNoData(noDataField.getAsString(0).trim());
        } catch (IOException | RuntimeException e) {
            dispose();
            throw e;
        }
    }

    private GeneralBounds readEnvelope(TIFFDirectory directory, File file) throws IOException {
        TIFFField scale = directory.getTIFFField(MODEL_PIXEL_SCALE);
        TIFFField tiepoint = directory.getTIFFField(MODEL_TIEPOINT);
        if (scale == null || tiepoint == null) {
            throw new IOException("No ModelPixelScale and ModelTiepoint tags in " + file);
        }
        double cellX = scale.getAsDouble(0);
        double cellY = scale.getAsDouble(1);
        // The tiepoint ties raster cell (I,J) to model point (X,Y): the cell's corner, or its centre for
        // PixelIsPoint files, whose extent is then half a cell further out.
        double minX = tiepoint.getAsDouble(3) - tiepoint.getAsDouble(0) * cellX;
        double maxY = tiepoint.getAsDouble(4) + tiepoint.getAsDouble(1) * cellY;
        if (geoKey(directory, GT_RASTER_TYPE_GEO_KEY) == RASTER_PIXEL_IS_POINT) {
            minX -= cellX / 2;
            maxY += cellY / 2;
        }
        return new GeneralBounds(minX, maxY - height * cellY, minX + width * cellX, maxY);
    }

    /**
     * @return the value of a GeoKey held directly in the GeoKeyDirectory tag, or -1 when there is none
     */
    private static int geoKey(TIFFDirectory directory, int key) {
        TIFFField keys = directory.getTIFFField(GEO_KEY_DIRECTORY);
        if (keys == null) {
            return -1;
        }
        // A header of four shorts, then four shorts a key: id, location (0 = the value itself), count, value.
        for (int i = 4; i + 3 < keys.getCount(); i += 4) {
            if (keys.getAsInt(i) == key && keys.getAsInt(i + 1) == 0) {
                return keys.getAsInt(i + 3);
            }
        }
        return -1;
    }

    private static Double parseNoData(String value) {
        return value.equalsIgnoreCase("nan") ? Double.NaN : Double.parseDouble(value);
    }

    public GeneralBounds getOriginalEnvelope() {
        return envelope;
    }

    public GridEnvelope getOriginalGridRange() {
        return dimension -> dimension == 0 ? width : height;
    }

    public GridCoverage2D read(GeneralParameterValue[] parameters) throws IOException {
        return new GridCoverage2D(new TiffImage(reader.getTileWidth(0), reader.getTileHeight(0), reader.getRawImageType(0)), noData);
    }

    public void dispose() {
        reader.dispose();
        try {
            stream.close();
        } catch (IOException e) {
            // nothing is left to release
        }
    }

    /**
     * The file's raster in image coordinates, read from the file block by block when asked for.
     */
    private final class TiffImage implements RenderedImage {
        private final int tileWidth;
        private final int tileHeight;
        private final ImageTypeSpecifier type;

        private TiffImage(int tileWidth, int tileHeight, ImageTypeSpecifier type) {
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
            this.type = type;
        }

        @Override
        public Raster getData(Rectangle rectangle) {
            ImageReadParam param = reader.getDefaultReadParam();
            param.setSourceRegion(rectangle);
            try {
                BufferedImage block = reader.read(0, param);
                return block.getRaster().createTranslatedChild(rectangle.x, rectangle.y);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public Raster getData() {
            return getData(new Rectangle(0, 0, width, height));
        }

        @Override
        public Raster getTile(int tileX, int tileY) {
            return getData(new Rectangle(tileX * tileWidth, tileY * tileHeight, tileWidth, tileHeight).intersection(new Rectangle(0, 0, width, height)));
        }

        @Override
        public WritableRaster copyData(WritableRaster raster) {
            WritableRaster target = raster == null ? getData().createCompatibleWritableRaster() : raster;
            target.setRect(getData(target.getBounds()));
            return target;
        }

        @Override
        public Vector<RenderedImage> getSources() {
            return null;
        }

        @Override
        public Object getProperty(String name) {
            return Image.UndefinedProperty;
        }

        @Override
        public String[] getPropertyNames() {
            return null;
        }

        @Override
        public ColorModel getColorModel() {
            return type == null ? null : type.getColorModel();
        }

        @Override
        public SampleModel getSampleModel() {
            return type == null ? null : type.getSampleModel(tileWidth, tileHeight);
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getMinX() {
            return 0;
        }

        @Override
        public int getMinY() {
            return 0;
        }

        @Override
        public int getNumXTiles() {
            return (width + tileWidth - 1) / tileWidth;
        }

        @Override
        public int getNumYTiles() {
            return (height + tileHeight - 1) / tileHeight;
        }

        @Override
        public int getMinTileX() {
            return 0;
        }

        @Override
        public int getMinTileY() {
            return 0;
        }

        @Override
        public int getTileWidth() {
            return tileWidth;
        }

        @Override
        public int getTileHeight() {
            return tileHeight;
        }

        @Override
        public int getTileGridXOffset() {
            return 0;
        }

        @Override
        public int getTileGridYOffset() {
            return 0;
        }
    }
}
