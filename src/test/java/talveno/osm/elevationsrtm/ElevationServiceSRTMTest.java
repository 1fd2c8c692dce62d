/*
 * Checks ElevationServiceSRTM built as for SRTM3, with a memory tile cache, a disk cache of
 * 1201-sample tiles and a URL generator. With fetching enabled, a missing tile answers -2000 while
 * it downloads in the background, a listener gets the downloaded area, and later answers come from
 * the tile, which stays on disk for a new service. A made-up tile written straight to disk checks
 * tile naming, corner and void samples, the grid built by ElevationArrayCreator, and interpolation
 * by ElevationServiceSmoothedSRTM.
 */
package talveno.osm.elevationsrtm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.StandIn;
import talveno.adventure.abels.ElevationArrayCreator;
import talveno.adventure.abels.SearchArea;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.elevation.ElevationData;
import talveno.osm.elevation.ElevationsListener;

class ElevationServiceSRTMTest {

    /** Built as ElevationsProvider builds its SRTM3 service. */
    private static ElevationServiceSRTM srtm3(File directory, int ramTiles) {
        return new ElevationServiceSRTM(new MemoryElevationSRTMTileCache(ramTiles), new FileSRTMCache(directory, 1201), new SRTM3URLGenerator());
    }

    /**
     * S34E151 on disk, heights growing by 4 m a column, with 11 and 44 at the north-west and
     * south-east corners and a void at row 600, column 600.
     */
    private static ElevationServiceSRTM serviceWithMadeUpTile(File directory) throws Exception {
        // Samples are 2-byte big-endian shorts (ByteBuffer's default order), stored row by row
        // from the north edge.
        ByteBuffer hgt = ByteBuffer.allocate(1201 * 1201 * 2);
        for (int i = 0; i < 1201 * 1201; i++) {
            // Each sample is its column times 4, e.g. column 10 holds 40 m.
            hgt.putShort((short) (i % 1201 * 4));
        }
        // Absolute puts overwrite single samples: byte 0 is the north-west corner, and (600 * 1201
        // + 600) * 2 is row 600, column 600.
        hgt.putShort(0, (short) 11);
        hgt.putShort((1201 * 1201 - 1) * 2, (short) 44);
        hgt.putShort((600 * 1201 + 600) * 2, (short) ElevationBlock.VOID);
        // The tile is keyed by its south-west corner, which the name S34E151 stands for.
        new FileSRTMCache(directory, 1201).put(new TilePoint(-34, 151), hgt.array());
        return srtm3(directory, 30);
    }

    @Test
    void downloadsAMissingTileInTheBackgroundThenAnswersFromIt(@TempDir File directory) throws Exception {
        StandIn.ensureRunning();
        ElevationServiceSRTM service = srtm3(directory, 30);
        // Without this the service keeps answering -2000 for tiles it does not have, as the edge
        // test shows.
        service.enableElevationFetching();
        BlockingQueue<GeoRectangle> downloaded = new LinkedBlockingQueue<>();
        service.addElevationDownloadListener(new ElevationsListener() {
            @Override
            public void elevationsDownloaded(GeoRectangle areaDownloaded) {
                downloaded.add(areaDownloaded);
            }

            @Override
            public void elevationsDownloaded(Set<ElevationData> elevationDataDownloaded) {
            }
        });
        CoordinateImpl sea = new CoordinateImpl(-33.5, 152.5);
        CoordinateImpl sydney = new CoordinateImpl(-33.8688, 151.2093);
        // the sea tile is queued first, so it has been answered when the Sydney tile arrives
        assertEquals(-2000, service.getElevation(sea));
        assertEquals(-2000, service.getElevation(sydney));

        // Only the Sydney tile reports a download, named by its south-west corner; the sea tile
        // sends none, as the final empty-queue check confirms.
        GeoRectangle area = downloaded.poll(60, TimeUnit.SECONDS);
        assertEquals(-34, area.getLatitude());
        assertEquals(151, area.getLongitude());
        // Snaps to the nearest of 1200 intervals per degree counted from the north and west edges;
        // e.g. (-33 + 33.8688) * 1200 = 1042.56 rounds to row 1043, and 0.2093 * 1200 = 251.16
        // rounds to column 251.
        double sampleLatitude = -33 - Math.round((-33 - sydney.getLatitude()) * 1200) / 1200.0;
        double sampleLongitude = 151 + Math.round((sydney.getLongitude() - 151) * 1200) / 1200.0;
        // The same formula as ElevationRepositoryTest.formula, evaluated at the snapped sample and
        // rounded to whole metres.
        int expected = (int) Math.round(400 + 150 * Math.sin(Math.toRadians(sampleLatitude) * 2000) * Math.cos(Math.toRadians(sampleLongitude) * 2000)
                + 60 * Math.sin(Math.toRadians(sampleLatitude) * 20000) * Math.cos(Math.toRadians(sampleLongitude) * 20000));
        assertEquals(expected, service.getElevation(sydney));
        // Once its tile has been answered, the sea point reads -3000 and no longer -2000.
        assertEquals(-3000, service.getElevation(sea));
        // kept on disk for the next run
        assertEquals(expected, srtm3(directory, 1).getElevation(sydney));
        assertTrue(downloaded.isEmpty());
    }

    @Test
    void tileNamesAndSamplesAtTheEdges(@TempDir File directory) throws Exception {
        // Names come from the tile's south-west integer corner: -33.01 falls in S34, and (0.5,
        // -0.5) falls in N00W001.
        assertEquals("S34E151", TilePoint.of(new CoordinateImpl(-33.01, 151.99)).toString());
        assertEquals("N00W001", TilePoint.of(new CoordinateImpl(0.5, -0.5)).toString());

        ElevationServiceSRTM service = serviceWithMadeUpTile(directory);

        // Latitude -33.0001 rounds to row 0 and longitude 151.0 to column 0, the corner set to 11.
        assertEquals(11, service.getElevation(new CoordinateImpl(-33.0001, 151.0)));
        assertEquals(44, service.getElevation(new CoordinateImpl(-33.9999, 151.9999)));
        // (-33.5, 151.5) is row 600, column 600, the void, which reads -3000.
        assertEquals(-3000, service.getElevation(new CoordinateImpl(-33.5, 151.5)));
        // not downloaded, and fetching not enabled; no SRTM coverage north of 60°
        assertEquals(-2000, service.getElevation(new CoordinateImpl(-35.5, 150.5)));
        assertEquals(-3000, service.getElevation(new CoordinateImpl(70.5, 20.5)));

        // the block at the start latitude fills the grid from its north edge
        int[][] grid = new ElevationArrayCreator(service, new FileSRTMCache(directory, 1201), new SRTMContinents())
                .getElevations(new SearchArea(new GeoRectangle(-33.9, 151.1, 0.5, 0.5)), 1200, 1);
        // Heights vary only by column, so grid[10][3] = 40 = 10 × 4 shows that the first index
        // runs along columns.
        assertEquals(11, grid[0][0]);
        assertEquals(40, grid[10][3]);
    }

    @Test
    void smoothedServiceInterpolatesBetweenSamples(@TempDir File directory) throws Exception {
        ElevationServiceSRTM service = serviceWithMadeUpTile(directory);
        ElevationServiceSmoothedSRTM smoothed = new ElevationServiceSmoothedSRTM(service);

        // Longitude 10.25 samples east of 151 snaps to column 10 (40 m), while interpolation gives
        // 40 + 0.25 × 4 = 41.
        CoordinateImpl quarter = new CoordinateImpl(-33.25, 151 + 10.25 / 1200);
        assertEquals(40, service.getElevation(quarter));
        assertEquals(41, smoothed.getElevation(quarter));
        // halfway between a void sample and a 2404 m one: the void is left out
        assertEquals(2404, smoothed.getElevation(new CoordinateImpl(-33.5, 151.5 + 0.5 / 1200)));
        // The smoothed service passes on -2000 for a tile that is not on disk.
        assertEquals(-2000, smoothed.getElevation(new CoordinateImpl(-35.5, 150.5)));
    }
}
