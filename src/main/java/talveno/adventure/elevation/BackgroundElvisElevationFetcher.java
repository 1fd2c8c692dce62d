/*
 * Queues elevation tile coordinates and fetches them from an ElevationRepository on one daemon
 * thread that is started in the constructor. queueDownload snaps each coordinate to its tile and
 * skips it if an equal point is already waiting. The thread takes points in FIFO order and calls
 * getTerrainData with true. When that call throws TileNotAvailableYetException, it calls
 * getTerrainData again with false and, if a tile comes back, tells every registered listener the
 * tile's bounds. Listener calls run on the fetch thread.
 */
package talveno.adventure.elevation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import talveno.minecraft.core.ElevationRepository;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.TerrainDataTile;
import talveno.osm.GeoRectangle;
import talveno.osm.elevation.ElevationsListener;

class BackgroundElvisElevationFetcher {
    private ElevationRepository elevationRepository;
    /**
     * add puts points at the tail and the fetch thread takes them from the head, so tiles are
     * fetched in the order they were queued.
     */
    private BlockingDeque<Point> queue;
    private List<ElevationsListener> elevationsListeners;

    public BackgroundElvisElevationFetcher(ElevationRepository elevationRepository) {
        this.elevationRepository = elevationRepository;
        elevationsListeners = new ArrayList<>();
        queue = new LinkedBlockingDeque<>();
        // The thread starts running before any listener is added, so a tile finished before
        // addElevationDownloadListener is called notifies nobody.
        Thread thread = createFetchThread();
        thread.start();
    }

    public void addElevationDownloadListener(ElevationsListener elevationsListener) {
        elevationsListeners.add(elevationsListener);
    }

    /**
     * Notifies the listeners that elevations have been downloaded for the given area.
     *
     * @param areaDownloaded the area in which elevations were downloaded
     */
    private void notifyElevationsDownloaded(GeoRectangle areaDownloaded) {
        for (ElevationsListener elevationsListener : elevationsListeners) {
            elevationsListener.elevationsDownloaded(areaDownloaded);
        }
    }

    private Thread createFetchThread() {
        Thread result = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Blocks until a point is queued, so the thread sits idle while the queue
                        // is empty.
                        Point ascCoordinate = queue.takeFirst();
                        try {
                            elevationRepository.getTerrainData(ascCoordinate,true);
                        } catch (ElevationRepository.TileNotAvailableYetException e) {
                            // A null tile from this second call means no notification is sent for
                            // that point.
                            TerrainDataTile data = elevationRepository.getTerrainData(ascCoordinate,false);
                            if (data != null) {
                                talveno.minecraft.core.GeoRectangle geoRectangle = data.getBounds();
                                // Converts the repository's own GeoRectangle type into the OSM
                                // GeoRectangle that listeners expect, copying latitude, longitude,
                                // width and height.
                                notifyElevationsDownloaded(new GeoRectangle(geoRectangle.getLatitude(), geoRectangle.getLongitude(), geoRectangle.getWidth(), geoRectangle.getHeight()));
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before the thread ends; nothing restarts it, so
                    // points queued later are never fetched.
                    Thread.currentThread().interrupt();
                    // terminate
                    e.printStackTrace();
                    return;
                }
            }
        });
        // As a daemon, the thread does not keep the JVM alive on exit.
        result.setDaemon(true);
        return result;
    }

    public void queueDownload(Point ascCoordinate) {
        ascCoordinate = normaliseAscCoordinate(ascCoordinate);
        // Only points still waiting are found here, so the same tile can be queued again once the
        // thread has taken it.
        if (!queue.contains(ascCoordinate)) {
            queue.add(ascCoordinate);
        }
    }

    /**
     * Moves the given asc coordinate to just inside the lower corner of its elevation tile,
     * so that different asc coordinates in the same tile only get the tile queued once.
     */
    private Point normaliseAscCoordinate(Point ascCoordinate) {
        int columnsPerTile = 1000;
        int rowsPerTile = 1000;
        int cellSize = 2;
        int widthInMetres = columnsPerTile * cellSize;
        int heightInMetres = rowsPerTile * cellSize;
        // A tile is 1000 cells of 2 m, which is 2000 m. For example, (4321, 6999) becomes (4000,
        // 6000) and is returned as (4001, 6001).
        int x = ascCoordinate.getX()/widthInMetres * widthInMetres;
        int y = ascCoordinate.getY()/heightInMetres * heightInMetres;
        return new Point(x+1, y+1);
    }

}
