// Stand-in for GeoTools' org.geotools.coverage.grid.GridCoverage2D: a GeoTIFF's raster (read on demand by
// GeoTiffReader) with its single band and no-data value.
package org.geotools.coverage.grid;

import java.awt.image.RenderedImage;

import org.geotools.coverage.GridSampleDimension;

public class GridCoverage2D {

    private final RenderedImage image;
    private final Double noData;

    public GridCoverage2D(RenderedImage image, Double noData) {
        this.image = image;
        this.noData = noData;
    }

    public RenderedImage getRenderedImage() {
        return image;
    }

    /**
     * @return the no-data value from the file's GDAL_NODATA tag, or null when it has none
     */
    public Double getNoData() {
        return noData;
    }

    public GridSampleDimension getSampleDimension(int index) {
        return new GridSampleDimension(noData == null ? null : new double[]{noData});
    }

    /**
     * The raster belongs to the reader, which GeoTiffReader.dispose closes.
     */
    public boolean dispose(boolean force) {
        return true;
    }
}
