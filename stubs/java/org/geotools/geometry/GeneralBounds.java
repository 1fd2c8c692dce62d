// Stand-in for GeoTools' org.geotools.geometry.GeneralBounds: a two-dimensional extent in CRS units,
// axis 0 = easting, axis 1 = northing.
package org.geotools.geometry;

public class GeneralBounds {

    private final double[] minimum;
    private final double[] maximum;

    public GeneralBounds(double minX, double minY, double maxX, double maxY) {
        this.minimum = new double[]{minX, minY};
        this.maximum = new double[]{maxX, maxY};
    }

    public double getMinimum(int dimension) {
        return minimum[dimension];
    }

    public double getMaximum(int dimension) {
        return maximum[dimension];
    }

    public double getSpan(int dimension) {
        return maximum[dimension] - minimum[dimension];
    }
}
