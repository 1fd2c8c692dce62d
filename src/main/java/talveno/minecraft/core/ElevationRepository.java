package talveno.minecraft.core;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import talveno.minecraft.terrain3d.AwtImageReader;

/**
 * One "world" of elevation tiles: 2km x 2km tiles of 1000 x 1000 cells of 2m, in the projected metres of the
 * world's EPSG code, as named in the world's file list. A tile is fetched once from the world's folder of the
 * elevation store into the cache folder; decoded tiles are kept in memory. Safe for use from several threads: each
 * tile is fetched and decoded by one thread at a time.
 */
public class ElevationRepository {

    /**
     * The height given where the world has no tile.
     */
    public static final int ELEVATION_RESULT_NOT_AVAILABLE = -9999;

    private static final int CELL_SIZE = 2;
    private static final int COLUMNS_PER_TILE = 1000;
    private static final int TILE_METRES = CELL_SIZE * COLUMNS_PER_TILE;

    /**
     * A tile that the world holds but that is not in the cache folder yet.
     */
    public static class TileNotAvailableYetException extends RuntimeException {

        public TileNotAvailableYetException(String message) {
            super(message);
        }
    }

    private final String worldKey;
    private final CoordinateTranslator coordinateTranslator;
    private final Map<String, String> tileFileNames;
    private final URI worldFolder;
    private final File cacheFolder;
    private final AwtImageReader imageReader;
    private final int downloadAttempts;
    private final Map<String, Object> tileLocks = new ConcurrentHashMap<>();
    private final Map<String, TerrainDataTile> tiles = new LinkedHashMap<>(16, 0.75f, true);
    private int tileCacheSize = 16;

    /**
     * @param tileFileNames the file name of each tile by its number string
     * @param worldFolder   the world's folder in the elevation store, ending in "/"
     */
    ElevationRepository(String worldKey, CoordinateTranslator coordinateTranslator, Map<String, String> tileFileNames,
                        URI worldFolder, File cacheFolder, AwtImageReader imageReader, int downloadAttempts) {
        this.worldKey = worldKey;
        this.coordinateTranslator = coordinateTranslator;
        this.tileFileNames = tileFileNames;
        this.worldFolder = worldFolder;
        this.cacheFolder = cacheFolder;
        this.imageReader = imageReader;
        this.downloadAttempts = downloadAttempts;
    }

    /**
     * @param failIfNotCached true to throw rather than fetch a tile that is not in the cache folder
     * @return the height in metres of the cell under the point, or {@link #ELEVATION_RESULT_NOT_AVAILABLE} where
     * the world has no tile
     * @throws TileNotAvailableYetException if failIfNotCached and the tile is not fetched yet
     */
    public double getTerrainHeight(double latitude, double longitude, boolean failIfNotCached) {
        return getElevation(coordinateTranslator.convertGpsToAsc(new CoordinateImpl(latitude, longitude)), failIfNotCached);
    }

    float getElevation(Point ascPoint, boolean failIfNotCached) {
        TerrainDataTile tile = getTerrainData(ascPoint, failIfNotCached);
        return tile == null ? ELEVATION_RESULT_NOT_AVAILABLE : tile.getArcAsciiFile().getElevation(ascPoint);
    }

    /**
     * @param failIfNotCached true to throw rather than fetch a tile that is not in the cache folder
     * @return the tile holding the point, fetched if needed, or null where the world has no tile
     * @throws TileNotAvailableYetException if failIfNotCached and the tile is not fetched yet
     * @throws UncheckedIOException         if the tile cannot be fetched or read
     */
    public TerrainDataTile getTerrainData(Point ascPoint, boolean failIfNotCached) {
        String key = calculateNumberString(ascPoint);
        String fileName = tileFileNames.get(key);
        if (fileName == null) {
            return null;
        }
        TerrainDataTile tile = getCachedTile(key);
        if (tile != null) {
            return tile;
        }
        File file = new File(cacheFolder, fileName);
        // Checked before taking the lock, so a caller that must not wait is not held up by another thread's download.
        if (failIfNotCached && !file.exists()) {
            throw new TileNotAvailableYetException("Tile " + fileName + " of " + worldKey + " is not fetched yet");
        }
        synchronized (tileLocks.computeIfAbsent(key, k -> new Object())) {
            tile = getCachedTile(key);
            if (tile != null) {
                return tile;
            }
            try {
                if (!file.exists()) {
                    CloudElevationRepositoryFactory.download(worldFolder.resolve(fileName), file, downloadAttempts);
                }
                ArcAsciiFileHeader header = ArcAsciiFileHeader.getHeaderFromPng(fileName);
                tile = new TerrainDataTile(new ArcAsciiFile(header, imageReader.readElevations(file)), getBounds(header));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not get tile " + fileName + " of " + worldKey, e);
            }
            synchronized (tiles) {
                tiles.put(key, tile);
                trimCache();
            }
            return tile;
        }
    }

    private TerrainDataTile getCachedTile(String key) {
        synchronized (tiles) {
            return tiles.get(key);
        }
    }

    private GeoRectangle getBounds(ArcAsciiFileHeader header) {
        int west = header.getXllcorner();
        int south = header.getYllcorner();
        int east = west + header.getNumberOfColumns() * header.getCellSize();
        int north = south + header.getNumberOfRows() * header.getCellSize();
        return GeoRectangle.getBoundingBox(coordinateTranslator.convertAscToGps(west, south), coordinateTranslator.convertAscToGps(east, south),
                coordinateTranslator.convertAscToGps(west, north), coordinateTranslator.convertAscToGps(east, north));
    }

    /**
     * @param tiles the number of decoded tiles kept in memory, the least recently used going first; negative for no
     *              limit
     */
    public void setTileCacheSize(int tiles) {
        synchronized (this.tiles) {
            tileCacheSize = tiles;
            trimCache();
        }
    }

    private void trimCache() {
        while (tileCacheSize >= 0 && tiles.size() > tileCacheSize) {
            tiles.remove(tiles.keySet().iterator().next());
        }
    }

    public CoordinateTranslator getCoordinateTranslator() {
        return coordinateTranslator;
    }

    public int getCellSize() {
        return CELL_SIZE;
    }

    public int getColumnsPerTile() {
        return COLUMNS_PER_TILE;
    }

    /**
     * @return the number of the tile holding the point: the easting in km of its west edge followed by the northing
     * in km of its south edge, for example "2866262"
     */
    public String calculateNumberString(Point ascPoint) {
        int x0 = Math.floorDiv(ascPoint.getX(), TILE_METRES) * TILE_METRES;
        int y0 = Math.floorDiv(ascPoint.getY(), TILE_METRES) * TILE_METRES;
        return "" + x0 / 1000 + y0 / 1000;
    }
}
