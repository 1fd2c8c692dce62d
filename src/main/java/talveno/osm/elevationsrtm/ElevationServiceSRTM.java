package talveno.osm.elevationsrtm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevation.ElevationsListener;

/**
 * Heights from SRTM tiles, looked up in memory, then on disk. A tile that is not local gives
 * -2000 and, once fetching is enabled, is downloaded by a background thread; the listeners are
 * told when it arrives. Squares with no tile, and void samples, give -3000.
 */
public class ElevationServiceSRTM implements ElevationService {
    private final MemoryElevationSRTMTileCache ramCache;
    private final FileSRTMCache diskCache;
    private final SRTMURLGenerator urlGenerator;
    private final List<ElevationsListener> elevationsListeners = new CopyOnWriteArrayList<>();
    private final BlockingDeque<TilePoint> queue = new LinkedBlockingDeque<>();
    // Tiles queued or being downloaded, so that each is queued once.
    private final Set<TilePoint> pendingTiles = ConcurrentHashMap.newKeySet();
    // Squares the archive has no tile for.
    private final Set<TilePoint> missingTiles = ConcurrentHashMap.newKeySet();
    private volatile Thread fetchThread;

    public ElevationServiceSRTM(MemoryElevationSRTMTileCache ramCache, FileSRTMCache diskCache, SRTMURLGenerator urlGenerator) {
        this.ramCache = ramCache;
        this.diskCache = diskCache;
        this.urlGenerator = urlGenerator;
    }

    /**
     * Starts the download thread; until then missing tiles are only reported, not fetched.
     */
    public synchronized void enableElevationFetching() {
        if (fetchThread == null) {
            fetchThread = new Thread(this::fetchTiles, "SRTM download");
            fetchThread.setDaemon(true);
            fetchThread.start();
        }
    }

    /**
     * @return the height of the nearest sample in metres, -2000 when its tile is not local yet,
     *         -3000 when there is no data
     */
    @Override
    public int getElevation(Coordinate coordinate) {
        TilePoint tilePoint = TilePoint.of(coordinate);
        ElevationBlock elevationBlock = getLocalBlock(tilePoint);
        if (elevationBlock == null) {
            return getMissingTileElevation(tilePoint);
        }
        int samplesPerDegree = elevationBlock.getSize() - 1;
        int x = (int) Math.round((coordinate.getLongitude() - tilePoint.longitude()) * samplesPerDegree);
        int y = (int) Math.round((tilePoint.latitude() + 1 - coordinate.getLatitude()) * samplesPerDegree);
        int elevation = elevationBlock.getElevationAtIndex(x, y);
        return elevation == ElevationBlock.VOID ? -3000 : elevation;
    }

    @Override
    public int getElevation(Location location) {
        return getElevation((Coordinate) location);
    }

    /**
     * Queues every tile that the area touches and that is not local yet.
     */
    @Override
    public void queueAreaDownload(GeoRectangle bounds) {
        int south = (int) Math.floor(bounds.getLatitude());
        int north = Math.max(south, (int) Math.ceil(bounds.getMaxY()) - 1);
        int west = (int) Math.floor(bounds.getLongitude());
        int east = Math.max(west, (int) Math.ceil(bounds.getMaxX()) - 1);
        for (int latitude = south; latitude <= north; latitude++) {
            for (int longitude = west; longitude <= east; longitude++) {
                TilePoint tilePoint = new TilePoint(latitude, longitude);
                if (ramCache.get(tilePoint) == null && !diskCache.contains(tilePoint) && hasTile(tilePoint)) {
                    queueDownload(tilePoint);
                }
            }
        }
    }

    @Override
    public String getName() {
        return (diskCache.getSize() > 1201 ? "SRTM1" : "SRTM3") + " Elevation Service";
    }

    @Override
    public void addElevationDownloadListener(ElevationsListener elevationsListener) {
        elevationsListeners.add(elevationsListener);
    }

    /**
     * @return the tile from memory or disk, or null when it is not local or still queued
     */
    ElevationBlock getLocalBlock(TilePoint tilePoint) {
        ElevationBlock elevationBlock = ramCache.get(tilePoint);
        if (elevationBlock == null && !pendingTiles.contains(tilePoint)) {
            elevationBlock = diskCache.get(tilePoint);
            if (elevationBlock != null) {
                ramCache.put(tilePoint, elevationBlock);
            }
        }
        return elevationBlock;
    }

    int getMissingTileElevation(TilePoint tilePoint) {
        if (pendingTiles.contains(tilePoint)) {
            return -2000;
        }
        if (!hasTile(tilePoint)) {
            return -3000;
        }
        if (fetchThread != null) {
            // queue a download for next time
            queueDownload(tilePoint);
        }
        return -2000;
    }

    private boolean hasTile(TilePoint tilePoint) {
        if (missingTiles.contains(tilePoint)) {
            return false;
        }
        if (urlGenerator.getURL(tilePoint) == null) {
            missingTiles.add(tilePoint);
            return false;
        }
        return true;
    }

    private void queueDownload(TilePoint tilePoint) {
        if (pendingTiles.add(tilePoint)) {
            queue.add(tilePoint);
        }
    }

    private void fetchTiles() {
        try {
            while (true) {
                TilePoint tilePoint = queue.takeFirst();
                boolean local = false;
                try {
                    ElevationBlock elevationBlock = diskCache.get(tilePoint);
                    if (elevationBlock == null) {
                        elevationBlock = download(tilePoint);
                    }
                    if (elevationBlock != null) {
                        ramCache.put(tilePoint, elevationBlock);
                        local = true;
                    }
                } catch (IOException | RuntimeException e) {
                    // left out of the pending set, so a later lookup tries again
                    System.err.println("SRTM tile " + tilePoint + " not downloaded: " + e);
                } finally {
                    pendingTiles.remove(tilePoint);
                }
                if (local) {
                    for (ElevationsListener elevationsListener : elevationsListeners) {
                        elevationsListener.elevationsDownloaded(new GeoRectangle(tilePoint.latitude(), tilePoint.longitude(), 1, 1));
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Fetches a tile and stores it on disk.
     *
     * @return the tile, or null when the server has no tile for that square
     */
    private ElevationBlock download(TilePoint tilePoint) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(urlGenerator.getURL(tilePoint)).toURL().openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("User-Agent", "Adventure Planner");
        try {
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                missingTiles.add(tilePoint);
                return null;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + connection.getURL());
            }
            byte[] hgt;
            try (InputStream inputStream = connection.getInputStream()) {
                hgt = unzip(inputStream.readAllBytes());
            }
            ElevationBlock elevationBlock = new ElevationBlock(diskCache.getSize(), hgt);
            diskCache.put(tilePoint, hgt);
            return elevationBlock;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * @return the .hgt file inside a zip, or the bytes themselves when they are not a zip
     */
    private static byte[] unzip(byte[] data) throws IOException {
        if (data.length < 2 || data[0] != 'P' || data[1] != 'K') {
            return data;
        }
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
                if (entry.getName().toLowerCase().endsWith(".hgt")) {
                    return zipInputStream.readAllBytes();
                }
            }
        }
        throw new IOException("No .hgt file in the zip");
    }
}
