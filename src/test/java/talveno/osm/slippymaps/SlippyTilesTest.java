/*
 * Tests slippy-tile arithmetic, URL templates and SlippyTileSource's download and disk behaviour.
 * TileGeometry converts between coordinates, fractional tile numbers and pixels; SlippyTileNumber
 * gives a tile's bounds. CountingFetcher wraps the internet fetcher so tests can see how often a
 * tile is downloaded and can force each download to fail. The source tests build a
 * SlippyTileSource over a DiskSlippyFileCache in the temporary folder and check what reaches the
 * disk and how often fetch runs.
 */
package talveno.osm.slippymaps;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.StandIn;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.mappanel.NavigationLocation;
import talveno.osm.mappanel.Point;
import talveno.osm.mappanel.TileGeometry;

class SlippyTilesTest {
    @TempDir
    Path dir;

    /** Counts the downloads; fails them when told to. */
    static class CountingFetcher extends InternetSlippyTileFetcher {
        /**
         * Atomic because the failing test waits for a fetch that happens off the test thread.
         */
        final AtomicInteger fetches = new AtomicInteger();
        final boolean fail;

        CountingFetcher(String template, boolean fail) {
            super(template);
            this.fail = fail;
        }

        @Override
        public byte[] fetch(SlippyTileNumber tile) throws IOException {
            fetches.incrementAndGet();
            if (fail) throw new IOException("unreachable");
            return super.fetch(tile);
        }
    }

    @Test
    void tileNumbersBoundsAndPixelsAgree() {
        // Tile 0/0/0 covers the whole map: longitudes -180 to 180, and latitudes up to about
        // ±85.0511, the limit of the square Web Mercator world.
        GeoRectangle world = new SlippyTileNumber(0, 0, 0).getBounds().asGeoRectangle();
        assertEquals(-180, world.getLongitude(), 1e-9);
        assertEquals(360, world.getWidth(), 1e-9);
        assertEquals(85.0511287798, world.getMaxY(), 1e-9);
        assertEquals(-85.0511287798, world.getLatitude(), 1e-9);

        // Sydney at zoom 11: the tile the arithmetic picks holds the coordinate.
        int x = (int) TileGeometry.tileX(151.2, 11);
        int y = (int) TileGeometry.tileY(-33.86, 11);
        assertEquals(1884, x);
        GeoRectangle box = new SlippyTileNumber(x, y, 11).getBounds().asGeoRectangle();
        assertTrue(box.contains(new CoordinateImpl(-33.86, 151.2)), box.toString());

        // A tile spans 256 pixels from its north-west corner to its south-east corner.
        NavigationLocation corner = new NavigationLocation(box.getMaxY(), box.getLongitude(), 11);
        // Measured from the tile's north-west corner, its south-east corner is 256 pixels right
        // and 256 down.
        Point p = new TileGeometry().getPoint(corner, box.getMaxX(), box.getLatitude());
        assertEquals(256, p.getX());
        assertEquals(256, p.getY());
        // The middle of row y maps back to row y, so latitude() and tileY() are inverses.
        assertEquals(y, (int) TileGeometry.tileY(TileGeometry.latitude(y + 0.5, 11), 11));
    }

    @Test
    void urlTemplatesAreFilledInAnyOrder() {
        SlippyTileNumber tile = new SlippyTileNumber(3, 5, 4);
        // Placeholders are replaced by name, so {y} before {x} works as well.
        assertEquals("https://h/tile/4/5/3", new InternetSlippyTileFetcher("https://h/tile/{z}/{y}/{x}").getUrl(tile));
        assertEquals("https://h/4/3/5.png", new InternetSlippyTileFetcher("https://h/{z}/{x}/{y}.png").getUrl(tile));
        // Without placeholders, the two-argument form appends /z/x/y.png to the base and then the
        // suffix.
        assertEquals("http://h/cycle/4/3/5.png?apikey=K", new InternetSlippyTileFetcher("http://h/cycle", "?apikey=K").getUrl(tile));
    }

    @Test
    void aServedTileLandsOnDiskAndIsNotFetchedAgain() {
        // This test downloads a real tile, so the server is started first.
        StandIn.ensureRunning();
        DiskSlippyFileCache disk = new DiskSlippyFileCache(dir.toFile());
        CountingFetcher fetcher = new CountingFetcher("https://tile.openstreetmap.org/{z}/{x}/{y}.png", false);
        SlippyTileNumber tile = new SlippyTileNumber(1884, 1228, 11);

        // The tile comes back on this first call, and disk holds it as z/x/y.png under the cache
        // folder.
        BufferedImage image = new SlippyTileSource(disk, 10, fetcher, null, 19).getTileImage(tile);
        assertEquals(256, image.getWidth());
        assertTrue(new File(dir.toFile(), "11/1884/1228.png").isFile());

        // A new source has an empty memory cache, so the tile comes from disk.
        assertNotNull(new SlippyTileSource(disk, 10, fetcher, null, 19).getTileImage(tile));
        // Only one fetch was made, so the second source read the tile from disk.
        assertEquals(1, fetcher.fetches.get());
    }

    @Test
    void aFailedTileStaysBlankAndIsNotRetriedAtOnce() throws Exception {
        CountingFetcher fetcher = new CountingFetcher("https://h/{z}/{x}/{y}.png", true);
        AtomicInteger arrivals = new AtomicInteger();
        SlippyTileSource source = new SlippyTileSource(new DiskSlippyFileCache(dir.toFile()), 10, fetcher,
                arrivals::incrementAndGet, 19);
        SlippyTileNumber tile = new SlippyTileNumber(1, 1, 1);

        // A failed download leaves the tile null. The loop waits up to 2 s for the background
        // fetch to begin; the second request, made after the failure, starts no new fetch. No
        // arrival callback ran and nothing was written to the folder.
        assertNull(source.getTileImage(tile));
        for (int i = 0; i < 100 && fetcher.fetches.get() == 0; i++) Thread.sleep(20);
        Thread.sleep(100);
        assertNull(source.getTileImage(tile));
        Thread.sleep(100);
        assertEquals(1, fetcher.fetches.get());
        assertEquals(0, arrivals.get());
        assertEquals(0, dir.toFile().list().length);
    }
}
