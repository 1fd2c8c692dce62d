// Stand-in for GeoTools' org.geotools.coverage.GridSampleDimension: one band and its no-data values.
package org.geotools.coverage;

public class GridSampleDimension {

    private final double[] noDataValues;

    public GridSampleDimension(double[] noDataValues) {
        this.noDataValues = noDataValues;
    }

    /**
     * @return the band's no-data values, or null when the file names none
     */
    public double[] getNoDataValues() {
        return noDataValues == null ? null : noDataValues.clone();
    }
}
