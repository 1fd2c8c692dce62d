/*
 * Builds one elevation grid for a search area out of per-degree SRTM tiles. Each tile is
 * optionally shrunk by keeping the highest sample in every stepSize-by-stepSize block.
 * getElevations places each tile at an x offset that grows eastward from the start longitude and a
 * y offset that grows southward from the start latitude, so the grid is indexed [x][y] from the
 * north-west corner. Tiles for which srtmContinents returns null are left at the array's default
 * of zero. removeGlitches is a separate pass that fills missing samples from their neighbours.
 */
package talveno.adventure.abels;

import talveno.osm.elevationsrtm.ElevationBlock;
import talveno.osm.elevationsrtm.ElevationServiceSRTM;
import talveno.osm.elevationsrtm.FileSRTMCache;
import talveno.osm.elevationsrtm.SRTMContinents;
import talveno.osm.elevationsrtm.TilePoint;

public class ElevationArrayCreator {
    private final ElevationServiceSRTM elevationService;
    private FileSRTMCache fileSRTMCache;
    private SRTMContinents srtmContinents;

    public ElevationArrayCreator(ElevationServiceSRTM elevationServiceSRTM, FileSRTMCache fileSRTMCache, SRTMContinents srtmContinents) {
        this.fileSRTMCache = fileSRTMCache;
        this.elevationService = elevationServiceSRTM;
        this.srtmContinents = srtmContinents;
    }

    public int[][] getElevations(final SearchArea searchArea, final int normalTileWidth, final int stepSize) {

        // Cells per tile side after downsampling; for example 1200 / 4 = 300, and integer division
        // drops any remainder.
        final int tileWidth = normalTileWidth / stepSize;

        int[][] elevations = new int[tileWidth * searchArea.getWidthInTiles()][tileWidth * searchArea.getHeightInTiles()];
        for (int[] coordinates : searchArea.getElevationBlocks()) {
            int latitude = coordinates[1];
            int longitude = coordinates[0];
            // With start longitude 149, longitude 151 and tileWidth 300, the tile starts at x =
            // 600; a negative value means the block lies west of the area.
            int startX = (longitude - searchArea.getStartLongitude()) * tileWidth;
            if (startX < 0) {
                throw new IllegalStateException("startX=" + startX + " longitude=" + longitude + " searchArea=" + searchArea.asGeoRectangle());
            }
            // Latitude counts down the rows: with start latitude -33 and block latitude -34,
            // startY = 300; a negative value means the block lies north of the area.
            int startY = (searchArea.getStartLatitude() - latitude) * tileWidth;
            if (startY < 0) {
                throw new IllegalStateException("startY=" + startY + " latitude=" + latitude + " searchArea=" + searchArea.asGeoRectangle());
            }
            TilePoint tilePoint = new TilePoint(latitude, longitude);
            // Only tiles that have a continent are read, and such a tile must already be in the
            // cache or the call fails.
            if (srtmContinents.getContinent(tilePoint) != null) {
                ElevationBlock elevationBlock = fileSRTMCache.get(tilePoint);

                if (elevationBlock == null) {
                    throw new IllegalStateException("Missing tile " + tilePoint);
                }
                for (int x = 0; x < tileWidth; x++) {
                    for (int y = 0; y < tileWidth; y++) {
                        int xx = startX + x;
                        int yy = startY + y;
                        int elevationValue;
                        if (stepSize == 1) {
                            elevationValue = elevationBlock.getElevationAtIndex(x, y);
                        } else {
                            // Each output cell covers the source block starting at (x * stepSize,
                            // y * stepSize).
                            elevationValue = findHighestElevation(elevationBlock, x * stepSize, y * stepSize, stepSize);
                        }

                        elevations[xx][yy] = elevationValue;
                    }
                }
            }
        }
        return elevations;
    }

    /**
     * Starts at -1, so a block with no sample of -1 or above returns -1, which removeGlitches
     * treats as missing.
     */
    private static int findHighestElevation(ElevationBlock elevationBlock, int x, int y, int size) {
        int result = -1;
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                int elevation = elevationBlock.getElevationAtIndex(x + i, y + j);
                result = Math.max(result, elevation);
            }
        }
        return result;
    }

    /**
     * Writes into a new array and reads only the original, so each fix averages unrepaired
     * neighbours and the input is left unchanged; the input needs at least one column.
     */
    public int[][] removeGlitches(int[][] elevations) {
        int[][] result = new int[elevations.length][elevations[0].length];
        for (int x = 0; x < elevations.length; x++) {
            for (int y = 0; y < elevations[0].length; y++) {
                int value = elevations[x][y];
                // -32768 and -1 mark missing data; replace with the average of valid neighbours
                if (value == ElevationBlock.VOID || value == -1) {
                    value = fixValue(elevations, x, y);
                }
                result[x][y] = value;
            }
        }
        return result;
    }

    /**
     * Averages the non-negative values in the 3x3 square around (x, y), clipped at the grid edges;
     * the centre is negative and so is skipped. Integer division truncates, so neighbours 100 and
     * 101 give 100. Returns 0 when no neighbour is valid.
     */
    private int fixValue(int[][] elevations, int x, int y) {
        int total = 0;
        int count = 0;
        for (int xx = x - 1; xx <= x + 1; xx++) {
            for (int yy = y - 1; yy <= y + 1; yy++) {
                if (xx < 0 || xx >= elevations.length || yy < 0 || yy >= elevations[0].length) {
                    continue;
                }
                int nextValue = elevations[xx][yy];
                if (nextValue >= 0) {
                    total += nextValue;
                    count++;
                }
            }
        }
        if (count == 0) {
            return 0;
        }
        return total / count;
    }
}
