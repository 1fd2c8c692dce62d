// Stand-in for GeoTools' org.geotools.api.coverage.grid.GridEnvelope: the raster size in cells.
package org.geotools.api.coverage.grid;

public interface GridEnvelope {

    /**
     * @return the number of cells along dimension 0 (columns) or 1 (rows)
     */
    int getSpan(int dimension);
}
