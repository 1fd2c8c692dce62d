// Stand-in for GeoTools' org.geotools.coverage.util.CoverageUtilities: only getNoDataProperty.
package org.geotools.coverage.util;

import org.eclipse.imagen.media.range.NoDataContainer;
import org.geotools.coverage.grid.GridCoverage2D;

public final class CoverageUtilities {

    private CoverageUtilities() {
    }

    /**
     * @return the coverage's no-data value, or null when it has none
     */
    public static NoDataContainer getNoDataProperty(GridCoverage2D coverage) {
        Double noData = coverage.getNoData();
        return noData == null ? null : new NoDataContainer(noData);
    }
}
