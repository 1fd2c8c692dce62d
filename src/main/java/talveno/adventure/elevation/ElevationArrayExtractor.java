package talveno.adventure.elevation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import talveno.minecraft.core.ArcAsciiFile;
import talveno.minecraft.core.CoordinateTranslator;
import talveno.minecraft.core.ElevationRepository;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.TerrainDataTile;
import talveno.minecraft.terrain3d.Translate;
import talveno.osm.GeoRectangle;

/**
 * Utility methods that transfer elevation values from an
 * {@link ElevationRepository} into a {@code float[][]} array.
 * The tiles covering the area are fetched in parallel.
 */
public final class ElevationArrayExtractor {

    /**
     * Max number of tiles downloaded concurrently.
     */
    private static final int MAX_DOWNLOAD_THREADS = 4;

    private ElevationArrayExtractor() {
    }

    /**
     * Creates an array of elevations covering the given area, indexed by column then row.
     * Any cells whose tiles are not available are set to
     * {@link ElevationRepository#ELEVATION_RESULT_NOT_AVAILABLE}.
     *
     * @param area          the geo-bounds to extract elevations for
     * @param repository    the elevation source
     * @return the elevation array
     * @throws IllegalArgumentException if the area covers too many cells
     * @see ElevationRepository#getTerrainData(Point,boolean)
     */
    public static float[][] createElevationArray(GeoRectangle area, ElevationRepository repository) {
        talveno.minecraft.core.GeoRectangle newArea = Translate.fromOsm(area);
        CoordinateTranslator translator = repository.getCoordinateTranslator();

        int cellSize = repository.getCellSize();
        // All four corners are converted and their bounding box is taken, so the array covers the
        // area whatever the orientation of the grid.
        Point[] corners = new Point[]{
                translator.convertGpsToAsc(newArea.getBottomLeft()),
                translator.convertGpsToAsc(newArea.getBottomRight()),
                translator.convertGpsToAsc(newArea.getTopLeft()),
                translator.convertGpsToAsc(newArea.getTopRight())
        };

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (Point corner : corners) {
            minX = Math.min(minX, corner.getX());
            maxX = Math.max(maxX, corner.getX());
            minY = Math.min(minY, corner.getY());
            maxY = Math.max(maxY, corner.getY());
        }
        // the minimum coordinates are rounded down to a cell boundary and the maximum
        // coordinates rounded up, so that the array covers at least one cell in each direction
        int firstCol = Math.floorDiv(minX, cellSize);
        // Example with cellSize 2: minX 4001 and maxX 4006 give columns 2000 up to, but not
        // including, 2003. A zero-width area, minX equal to maxX 4000, still gets one column.
        int endCol = Math.max(Math.floorDiv(maxX + cellSize - 1, cellSize), firstCol + 1);
        int firstRowY = Math.floorDiv(minY, cellSize);
        int endRowY = Math.max(Math.floorDiv(maxY + cellSize - 1, cellSize), firstRowY + 1);
        // row of the northernmost cell
        int topY = endRowY - 1;

        long width = (long) endCol - firstCol;
        long height = (long) endRowY - firstRowY;
        // The product is computed in long so it cannot overflow. The cap is 512 Mi minus one
        // cells, and each float takes 4 bytes.
        if (width * height > 512L * 1024 * 1024 - 1) {
            throw new IllegalArgumentException("Area is too large: " + width + "x" + height + " cells");
        }

        // The array is indexed [column][row], with row 0 the northernmost row at topY.
        float[][] result = new float[(int) width][(int) height];
        for (float[] values : result) {
            Arrays.fill(values, ElevationRepository.ELEVATION_RESULT_NOT_AVAILABLE);
        }

        // Sample probe coordinates across the area, at most one tile width apart,
        // keeping a single probe per tile number.
        int tileWidth = repository.getColumnsPerTile() * cellSize;
        int step = Math.min(roundToNearestThousand(tileWidth), tileWidth);
        if (step <= 0) {
            step = cellSize;
        }
        Map<String, Point> probes = new LinkedHashMap<>();
        // Each axis is clamped to its maximum so the far edge is always probed, and the loop stops
        // once it has been reached. The counters are long so that adding a step cannot overflow
        // int. Keeping the first probe per number string keeps one download per tile.
        for (long x = minX; ; x += step) {
            x = Math.min(x, maxX);
            for (long y = minY; ; y += step) {
                y = Math.min(y, maxY);
                Point p = new Point((int) x, (int) y);
                probes.putIfAbsent(repository.calculateNumberString(p), p);
                if (y >= maxY) {
                    break;
                }
            }
            if (x >= maxX) {
                break;
            }
        }

        // At least one probe is always added, so the pool never gets zero threads.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(MAX_DOWNLOAD_THREADS, probes.size()));
        try {
            List<Future<TerrainDataTile>> futures = new ArrayList<>();
            for (Point probe : probes.values()) {
                futures.add(executor.submit(() -> repository.getTerrainData(probe, false)));
            }
            // Tiles are copied on this thread in probe order. The first failed download rethrows,
            // and the remaining downloads are abandoned.
            for (Future<TerrainDataTile> future : futures) {
                TerrainDataTile tile = get(future);
                // A missing tile leaves its cells at ELEVATION_RESULT_NOT_AVAILABLE.
                if (tile != null) {
                    copyTile(tile.getArcAsciiFile(), cellSize, firstCol, topY, result);
                }
            }
        } finally {
            // Interrupts any downloads still running, including when an exception is leaving this
            // method.
            executor.shutdownNow();
        }
        return result;
    }

    /**
     * Copies the elevation values of one tile into the result array.
     */
    private static void copyTile(ArcAsciiFile file, int cellSize, int firstCol, int topY, float[][] result) {
        float[][] data = file.getData();
        int tileFirstCol = Math.floorDiv(file.getXllcorner(), cellSize);
        int tileRows = file.getNumberOfRows();
        // offset between tile rows and result rows, both counted from the northern edge
        int tileBottomY = Math.floorDiv(file.getYllcorner(), cellSize);
        // Example: topY 1005, tileBottomY 1000 and 500 tile rows put the tile's top row at 1499.
        // That gives rowOffset -494, so tile row 494 lands in result row 0.
        int rowOffset = topY - (tileBottomY + tileRows - 1);
        int rowStart = Math.max(0, -rowOffset);
        // result always has at least one column, so result[0] exists.
        int rowEnd = Math.min(tileRows, result[0].length - rowOffset);
        if (rowStart >= rowEnd) {
            return;
        }
        for (int c = 0; c < file.getNumberOfColumns(); c++) {
            // Tile columns that fall outside the result are skipped.
            int i = tileFirstCol + c - firstCol;
            if (i < 0 || i >= result.length) {
                continue;
            }
            System.arraycopy(data[c], rowStart, result[i], rowStart + rowOffset, rowEnd - rowStart);
        }
    }

    /**
     * Waits for a tile download, rethrowing any failure of the download.
     *
     * @throws IllegalStateException if the current thread is interrupted while
     *     waiting for the result to be available
     */
    private static TerrainDataTile get(Future<TerrainDataTile> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for elevation tiles", e);
        } catch (ExecutionException e) {
            // Unchecked failures are rethrown as they are. Checked ones are wrapped in
            // IllegalStateException.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    /**
     * Rounds a non-negative distance in metres to the nearest thousand.
     */
    private static int roundToNearestThousand(int metres) {
        // Halves round up. For example, 1499 gives 1000 and 1500 gives 2000.
        return Math.round(metres / 1000f) * 1000;
    }
}
