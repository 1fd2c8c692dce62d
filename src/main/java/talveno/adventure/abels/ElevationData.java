/*
 * Pairs an [x][y] elevation grid with the geographic rectangle it covers at pointsInOneDegree
 * cells per degree, and converts between coordinates and indices. x counts east from the west edge
 * and y counts south from the north edge. The object keeps the array it is given, so setElevation
 * writes are visible to anyone else holding that array.
 */
package talveno.adventure.abels;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;

public class ElevationData {

    private int[][] elevations; // Indexed from North West

    private double pointsInOneDegree;
    private GeoRectangle bounds;

    /**
     * startLatitude is the north edge, so the rectangle's latitude is that value minus the height;
     * for example a 1200x1200 grid at 1200 points per degree, starting at (-33, 150), covers
     * latitudes -34 to -33 and longitudes 150 to 151.
     */
    public ElevationData(int[][] elevations, double startLatitude, double startLongitude, double pointsInOneDegree) {
        this.elevations = elevations;
        this.pointsInOneDegree = pointsInOneDegree;
        double height = elevations[0].length / pointsInOneDegree;
        double width = elevations.length / pointsInOneDegree;
        this.bounds = new GeoRectangle(startLatitude - height, startLongitude, width, height);
    }

    public ElevationData(int[][] elevations, GeoRectangle bounds, double pointsInOneDegree) {
        this.elevations = elevations;
        this.bounds = bounds;
        this.pointsInOneDegree = pointsInOneDegree;
    }

    public Coordinate getCoordinateAtIndex(int x, int y) {
        // Returns the north-west corner of the cell; for example y = 600 at 1200 points per degree
        // below maxY -33 gives latitude -33.5.
        return new CoordinateImpl(bounds.getMaxY() - 1.0 * y / pointsInOneDegree, bounds.getLongitude() + 1.0 * x / pointsInOneDegree);
    }

    public int getElevation(Coordinate coordinate) {
        XY point = getPoint(coordinate);
        return elevations[point.x][point.y];
    }

    public int[][] getElevations() {
        return elevations;
    }

    public void setElevation(Coordinate coordinate, int elevation) {
        XY point = getPoint(coordinate);
        elevations[point.getX()][point.getY()] = elevation;
    }

    public XY getPoint(Coordinate coordinate) {
        if (!bounds.contains(coordinate)) {
            throw new IllegalArgumentException("Coordinate " + coordinate + " not in " + bounds);
        }
        // Truncation toward zero picks the cell that contains the coordinate. A millionth of a cell
        // is added first, so a corner from getCoordinateAtIndex that rounding puts just short of
        // its cell still maps to it.
        int x = (int) ((coordinate.getLongitude() - bounds.getLongitude()) * pointsInOneDegree + 1e-6);
        int y = (int) ((bounds.getMaxY() - coordinate.getLatitude()) * pointsInOneDegree + 1e-6);
        return new XY(x, y);
    }

    /**
     * Scans a square of side 2 * searchSize + 1 centred on startPoint, skipping cells off the
     * grid. The best value starts at 0, so only strictly positive elevations count; on a tie the
     * first cell found is kept; if nothing is positive, startPoint is returned.
     */
    public XY findHighestPoint(XY startPoint, int searchSize) {
        int highestElevation = 0;
        XY result = startPoint;
        for (int i = -searchSize; i <= searchSize; i++) {
            for (int j = -searchSize; j <= searchSize; j++) {
                int x = startPoint.x + i;
                int y = startPoint.y + j;
                if (isLegalPoint(x, y)) {
                    int elevation = elevations[x][y];
                    if (elevation > highestElevation) {
                        highestElevation = elevation;
                        result = new XY(x, y);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Uses the first column's length for every column, so the grid is assumed to be rectangular.
     */
    public boolean isLegalPoint(int x, int y) {
        if (x < 0 || y < 0) {
            return false;
        }
        if (x >= elevations.length) {
            return false;
        }
        if (y >= elevations[0].length) {
            return false;
        }
        return true;
    }

    public boolean isLegalPoint(XY point) {
        return isLegalPoint(point.x, point.y);
    }

    /**
     * Does no bounds check; call isLegalPoint first.
     */
    public int getElevation(XY point) {
        return elevations[point.x][point.y];
    }

    public boolean isLegalCoordinate(Coordinate coordinate) {
        return bounds.contains(coordinate);
    }

    public GeoRectangle getBounds() {
        return bounds;
    }

    public double getPointsInOneDegree() {
        return pointsInOneDegree;
    }
}
