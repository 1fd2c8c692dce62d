package talveno.minecraft.core;

/**
 * A rectangle of an elevation repository's grid seen as a 3D world: x runs east and y south in cells from the
 * north-west corner, heights are in cells too, so that the terrain keeps its true shape.
 */
public class World {

    private final ElevationRepository repository;
    private final int cellSize;
    private final Point northWest;
    private final int width;
    private final int height;

    /**
     * @param area the box of latitudes and longitudes to hold; the world covers the cells of all four corners
     */
    public World(ElevationRepository repository, GeoRectangle area) {
        this.repository = repository;
        this.cellSize = repository.getCellSize();
        CoordinateTranslator translator = repository.getCoordinateTranslator();
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (Coordinate corner : new Coordinate[]{area.getBottomLeft(), area.getBottomRight(), area.getTopLeft(), area.getTopRight()}) {
            Point point = translator.convertGpsToAsc(corner);
            minX = Math.min(minX, point.getX());
            minY = Math.min(minY, point.getY());
            maxX = Math.max(maxX, point.getX());
            maxY = Math.max(maxY, point.getY());
        }
        minX = Math.floorDiv(minX, cellSize) * cellSize;
        maxY = Math.floorDiv(maxY, cellSize) * cellSize + cellSize;
        this.northWest = new Point(minX, maxY);
        this.width = Math.floorDiv(maxX - minX, cellSize) + 1;
        this.height = Math.floorDiv(maxY - 1 - minY, cellSize) + 1;
    }

    public Point translateGPSToWorldCoordinate(Coordinate coordinate) {
        Point point = repository.getCoordinateTranslator().convertGpsToAsc(coordinate);
        return new Point(Math.floorDiv(point.getX() - northWest.getX(), cellSize), Math.floorDiv(northWest.getY() - 1 - point.getY(), cellSize));
    }

    /**
     * Fetches the tile if needed.
     *
     * @return the height of the world cell in cells, 0 where the repository has no tile
     */
    public float getWorldHeight(Point worldPoint) {
        Point point = new Point(northWest.getX() + worldPoint.getX() * cellSize, northWest.getY() - 1 - worldPoint.getY() * cellSize);
        float elevation = repository.getElevation(point, false);
        return elevation == ElevationRepository.ELEVATION_RESULT_NOT_AVAILABLE ? 0 : elevation / cellSize;
    }

    /**
     * @return the number of cells from west to east
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the number of cells from north to south
     */
    public int getHeight() {
        return height;
    }
}
