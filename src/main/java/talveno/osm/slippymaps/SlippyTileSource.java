package talveno.osm.slippymaps;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * The tiles of one map layer: looked up in memory, then on disk, then on the tile server, and
 * whatever is downloaded is kept on disk.
 * <p>
 * With a tile listener, tiles are loaded on background threads: a tile not yet in memory is
 * returned as null (left blank) and the listener is told when it arrives. A tile that could not be
 * loaded is tried again once RETRY_MILLISECONDS have passed. Without a listener (null), tiles are
 * loaded at once on the calling thread.
 */
public class SlippyTileSource {
    private static final long RETRY_MILLISECONDS = 30000;
    private static final ExecutorService LOADERS = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "Tile loader");
        thread.setDaemon(true);
        return thread;
    });

    private final DiskSlippyFileCache diskCache;
    private final Cache<SlippyTileNumber, BufferedImage> ramCache;
    private final InternetSlippyTileFetcher fetcher;
    private final Runnable tileListener;
    private final int maxZoom;
    private final Set<SlippyTileNumber> loading = ConcurrentHashMap.newKeySet();
    private final Map<SlippyTileNumber, Long> failures = new ConcurrentHashMap<>();

    public SlippyTileSource(DiskSlippyFileCache diskCache, int ramCacheSizeInTiles, InternetSlippyTileFetcher fetcher,
                            Runnable tileListener, int maxZoom) {
        this.diskCache = diskCache;
        this.ramCache = CacheBuilder.newBuilder().maximumSize(ramCacheSizeInTiles).build();
        this.fetcher = fetcher;
        this.tileListener = tileListener;
        this.maxZoom = maxZoom;
    }

    /**
     * The highest zoom the server has tiles for.
     */
    public int getMaxZoom() {
        return maxZoom;
    }

    /**
     * The tile's image, or null while it is not (yet) available.
     */
    public BufferedImage getTileImage(SlippyTileNumber tile) {
        BufferedImage image = ramCache.getIfPresent(tile);
        if (image != null) {
            return image;
        }
        if (tileListener == null) {
            return load(tile, true);
        }
        Long failedAt = failures.get(tile);
        if (failedAt != null && System.currentTimeMillis() - failedAt < RETRY_MILLISECONDS) {
            return null;
        }
        if (loading.add(tile)) {
            LOADERS.execute(() -> loadInBackground(tile, true));
        }
        return null;
    }

    /**
     * Downloads the tile again and replaces the copies on disk and in memory. The old image stays
     * if the download fails.
     */
    public void refreshTile(SlippyTileNumber tile) {
        failures.remove(tile);
        if (tileListener == null) {
            load(tile, false);
        } else if (loading.add(tile)) {
            LOADERS.execute(() -> loadInBackground(tile, false));
        }
    }

    private void loadInBackground(SlippyTileNumber tile, boolean fromDisk) {
        try {
            if (load(tile, fromDisk) == null) {
                failures.put(tile, System.currentTimeMillis());
            } else {
                failures.remove(tile);
                tileListener.run();
            }
        } finally {
            loading.remove(tile);
        }
    }

    private BufferedImage load(SlippyTileNumber tile, boolean fromDisk) {
        BufferedImage image = fromDisk ? decode(diskCache.read(tile)) : null;
        if (image == null) {
            try {
                byte[] bytes = fetcher.fetch(tile);
                image = decode(bytes);
                if (image == null) {
                    System.out.println("Not an image: " + fetcher.getUrl(tile));
                    return null;
                }
                diskCache.write(tile, bytes);
            } catch (IOException | RuntimeException e) {
                System.out.println("Tile " + tile + " from " + fetcher.getUrl(tile) + ": " + e);
                if (image == null) {
                    return null;
                }
            }
        }
        ramCache.put(tile, image);
        return image;
    }

    private static BufferedImage decode(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return null;
        }
    }
}
