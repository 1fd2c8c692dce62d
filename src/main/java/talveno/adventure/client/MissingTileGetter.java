package talveno.adventure.client;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JFrame;
import javax.swing.SwingWorker;

import talveno.adventure.persistence.AdventureState;
import talveno.osm.elevation.ElevationService;
import talveno.osm.mapfetch.FileOSMTileCache;
import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * Downloads a list of OpenStreetMap data tiles into the tile cache, behind a glass pane with
 * progress and a Cancel button: the tiles an opened adventure lacks, or with refreshTiles every
 * tile of the list again.
 */
public class MissingTileGetter {
    private final FileOSMTileCache osmTileCache;
    private final ElevationService elevationService;
    private final boolean refreshTiles;
    private volatile boolean cancelled;

    public MissingTileGetter(FileOSMTileCache osmTileCache, ElevationService elevationService, boolean refreshTiles) {
        this.osmTileCache = osmTileCache;
        this.elevationService = elevationService;
        this.refreshTiles = refreshTiles;
    }

    /**
     * Called on the Swing thread. When every tile is in the cache the pane is hidden and runAfter
     * runs there. The first failure stops the download and goes to onError as it was thrown, and
     * runAfter does not run; after a cancel neither runs.
     */
    public void downloadMissingTiles(List<SlippyTileNumber> tiles, JFrame parentWindow, Runnable runAfter, AdventureState.ErrorHandler onError) {
        DownloadMapDataGlassPane glassPane = new DownloadMapDataGlassPane("<HTML><CENTER>Downloading map data<BR>Please wait...</CENTER></HTML>", () -> {
            cancelled = true;
            parentWindow.getGlassPane().setVisible(false);
        });
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                for (int i = 0; i < tiles.size() && !cancelled; i++) {
                    SlippyTileNumber tile = tiles.get(i);
                    if (refreshTiles || !osmTileCache.hasTile(tile)) {
                        MapDataGetter.downloadTile(osmTileCache, elevationService, tile);
                    }
                    glassPane.setProgress(100.0 * (i + 1) / tiles.size());
                }
                return null;
            }

            @Override
            protected void done() {
                glassPane.setVisible(false);
                if (cancelled) {
                    return;
                }
                try {
                    get();
                    runAfter.run();
                } catch (ExecutionException e) {
                    onError.handleError(e.getCause());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        parentWindow.setGlassPane(glassPane);
        glassPane.setVisible(true);
        worker.execute();
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
