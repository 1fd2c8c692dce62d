/*
 * Drives an elevation repository made by CloudElevationRepositoryFactory for "sydneywest" over a
 * temporary cache folder. A height asked for before its tile is fetched throws
 * TileNotAvailableYetException; getTerrainData then fetches a 1000-column tile aligned to 2000 m
 * and caches a PNG. Heights are then read within 0.5 m of the formula, and a fresh repository on
 * the same folder reads them without another fetch. A point outside every tile gets
 * ELEVATION_RESULT_NOT_AVAILABLE and a null tile.
 */
package talveno.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.StandIn;
import talveno.minecraft.terrain3d.AwtImageReader;

class ElevationRepositoryTest {

    @TempDir
    File cacheFolder;

    @BeforeAll
    static void startStandIn() {
        StandIn.ensureRunning();
    }

    /**
     * The stand-in's height formula, the same as its SRTM tiles'.
     */
    static double formula(double latitude, double longitude) {
        // Two sine-cosine waves around 400 m, one coarse and one fine, so nearby points get
        // distinct, predictable heights.
        return 400 + 150 * Math.sin(Math.toRadians(latitude) * 2000) * Math.cos(Math.toRadians(longitude) * 2000)
                + 60 * Math.sin(Math.toRadians(latitude) * 20000) * Math.cos(Math.toRadians(longitude) * 20000);
    }

    private ElevationRepository sydneyWest() throws IOException {
        return new CloudElevationRepositoryFactory("sydneywest", cacheFolder, new AwtImageReader(3), 1).getElevationRepository();
    }

    @Test
    void tileNotYetCachedThrowsThenIsReadAfterTheFetch() throws IOException {
        ElevationRepository repository = sydneyWest();
        assertThrows(ElevationRepository.TileNotAvailableYetException.class, () -> repository.getTerrainHeight(-33.8, 151.0, true));

        Point point = repository.getCoordinateTranslator().convertGpsToAsc(new CoordinateImpl(-33.8, 151.0));
        TerrainDataTile tile = repository.getTerrainData(point, false);
        assertEquals(1000, tile.getArcAsciiFile().getNumberOfColumns());
        // Integer division floors the easting to a 2000 m boundary, e.g. 315432 / 2000 * 2000 =
        // 314000.
        assertEquals(point.getX() / 2000 * 2000, tile.getArcAsciiFile().getXllcorner());
        GeoRectangle bounds = tile.getBounds();
        assertTrue(bounds.getLatitude() < -33.8 && bounds.getMaxY() > -33.8 && bounds.getLongitude() < 151.0 && bounds.getMaxX() > 151.0);
        // The fetched tile is cached as a PNG in a per-repository subfolder, named from
        // calculateNumberString of the point.
        assertTrue(new File(cacheFolder, "sydneywest/sydneywest_" + repository.calculateNumberString(point) + "_56_0002_0002_2m.png").isFile());

        // 0.5 m allows for the heights being quantized when stored in the image.
        assertEquals(formula(-33.8, 151.0), repository.getTerrainHeight(-33.8, 151.0, true), 0.5);
        // A new repository on the same cache folder reads the fetched tile without asking again.
        assertEquals(formula(-33.799, 151.001), sydneyWest().getTerrainHeight(-33.799, 151.001, true), 0.5);
    }

    @Test
    void pointOutsideEveryTileIsNotAvailable() throws IOException {
        ElevationRepository repository = sydneyWest();
        // 151.3 E is outside the tiles this repository covers, so both the height and the tile
        // lookup report nothing.
        assertEquals(ElevationRepository.ELEVATION_RESULT_NOT_AVAILABLE, repository.getTerrainHeight(-33.8, 151.3, true));
        assertNull(repository.getTerrainData(repository.getCoordinateTranslator().convertGpsToAsc(new CoordinateImpl(-33.8, 151.3)), false));
    }
}
