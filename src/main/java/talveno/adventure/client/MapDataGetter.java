package talveno.adventure.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;

import javax.swing.JFrame;
import javax.swing.SwingWorker;

import talveno.adventure.Adventure;
import talveno.adventure.AdventureSource;
import talveno.osm.Coordinate;
import talveno.osm.elevation.ElevationService;
import talveno.osm.mapfetch.FileOSMTileCache;
import talveno.osm.mapfetch.OSMOverpassMapDownloader;
import talveno.osm.mappanel.TileGeometry;
import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * Gets the OpenStreetMap data of the slippy tile under a coordinate into the tile cache, behind a
 * glass pane on the parent window. A tile already in the cache is used as it is; View > Refresh
 * Map Data renews it.
 */
public class MapDataGetter {
    /**
     * The zoom of the tiles of an adventure that has downloaded none yet, the same as
     * AdventureLoader's default. A tile is then about 20 km across.
     */
    private static final int DEFAULT_DOWNLOAD_ZOOM = 11;
    private static final int TIMEOUT_MS = 30000;
    private final AdventureSource adventureSource;
    private final FileOSMTileCache osmTileCache;
    private final ElevationService elevationService;
    private volatile boolean cancelled;
    private volatile boolean completed;
    private SlippyTileNumber downloadedTile;

    public MapDataGetter(AdventureSource adventureSource, FileOSMTileCache osmTileCache, ElevationService elevationService) {
        this.adventureSource = adventureSource;
        this.osmTileCache = osmTileCache;
        this.elevationService = elevationService;
    }

    /**
     * Called on the Swing thread. runAfter runs there once the tile is in the cache or the download
     * failed, with the glass pane still up, and not at all after a cancel. A failed download
     * reaches runAfter with downloadCompleted() false, so onError is left to it.
     */
    public void downloadOSMData(Coordinate coordinate, JFrame parentWindow, Runnable runAfter, Runnable onError) {
        Adventure adventure = adventureSource.getAdventure();
        if (adventure.getCurrentDownloadZoom() == 0) {
            adventure.setCurrentDownloadZoom(DEFAULT_DOWNLOAD_ZOOM);
        }
        downloadedTile = getTile(coordinate, adventure.getCurrentDownloadZoom());
        if (osmTileCache.hasTile(downloadedTile)) {
            completed = true;
            runAfter.run();
            return;
        }
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws IOException {
                String xml = new OSMOverpassMapDownloader(TIMEOUT_MS).getXML(downloadedTile.getBounds().asGeoRectangle());
                if (!cancelled) {
                    storeTile(osmTileCache, elevationService, downloadedTile, xml);
                    completed = true;
                }
                return null;
            }

            @Override
            protected void done() {
                if (cancelled) {
                    return;
                }
                try {
                    get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
                runAfter.run();
            }
        };
        DownloadMapDataGlassPane glassPane = new DownloadMapDataGlassPane("<HTML><CENTER>Downloading map data<BR>Please wait...</CENTER></HTML>", () -> {
            cancelled = true;
            worker.cancel(true);
            parentWindow.getGlassPane().setVisible(false);
        });
        parentWindow.setGlassPane(glassPane);
        glassPane.setVisible(true);
        worker.execute();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * True once the tile is in the cache.
     */
    public boolean downloadCompleted() {
        return completed;
    }

    public SlippyTileNumber getDownloadedTile() {
        return downloadedTile;
    }

    private static SlippyTileNumber getTile(Coordinate coordinate, int zoom) {
        return new SlippyTileNumber((int) Math.floor(TileGeometry.tileX(coordinate.getLongitude(), zoom)),
                (int) Math.floor(TileGeometry.tileY(coordinate.getLatitude(), zoom)), zoom);
    }

    static void downloadTile(FileOSMTileCache osmTileCache, ElevationService elevationService, SlippyTileNumber tile) throws IOException {
        storeTile(osmTileCache, elevationService, tile, new OSMOverpassMapDownloader(TIMEOUT_MS).getXML(tile.getBounds().asGeoRectangle()));
    }

    /**
     * Writes the tile's XML where the cache looks for it, then asks for the elevations of its area.
     */
    private static void storeTile(FileOSMTileCache osmTileCache, ElevationService elevationService, SlippyTileNumber tile, String xml) throws IOException {
        Files.writeString(osmTileCache.getFile(tile).toPath(), xml, StandardCharsets.UTF_8);
        elevationService.queueAreaDownload(tile.getBounds().asGeoRectangle());
    }
}
