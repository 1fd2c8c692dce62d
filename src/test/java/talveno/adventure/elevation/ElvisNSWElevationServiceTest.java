package talveno.adventure.elevation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.StandIn;
import talveno.minecraft.core.CloudElevationRepositoryFactory;
import talveno.minecraft.core.ElevationRepository;
import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.elevation.ElevationData;
import talveno.osm.elevation.ElevationsListener;

class ElvisNSWElevationServiceTest {

    @TempDir
    File cacheFolder;

    @Test
    void precisePointsAreFetchedInTheBackgroundThenAnswered() throws Exception {
        StandIn.ensureRunning();
        ElevationRepository blueMountains = new CloudElevationRepositoryFactory("bluemountains", cacheFolder, new AwtImageReader(3), 1).getElevationRepository();
        ElevationRepository sydneyWest = new CloudElevationRepositoryFactory("sydneywest", cacheFolder, new AwtImageReader(3), 1).getElevationRepository();
        ElvisNSWElevationService service = new ElvisNSWElevationService(blueMountains, sydneyWest);
        CompletableFuture<GeoRectangle> downloaded = new CompletableFuture<>();
        service.addElevationDownloadListener(new ElevationsListener() {
            @Override
            public void elevationsDownloaded(GeoRectangle areaDownloaded) {
                downloaded.complete(areaDownloaded);
            }

            @Override
            public void elevationsDownloaded(Set<ElevationData> elevationDataDownloaded) {
            }
        });

        CoordinateImpl point = new CoordinateImpl(-33.8, 151.0);
        assertEquals(-2000, service.getElevation(point));
        GeoRectangle area = downloaded.get(60, TimeUnit.SECONDS);
        assertTrue(area.getLatitude() < -33.8 && area.getLatitude() + area.getHeight() > -33.8);
        double formula = 400 + 250 * Math.sin(Math.toRadians(-33.8) * 50) * Math.cos(Math.toRadians(151.0) * 50);
        assertEquals(formula, service.getElevation(point), 1);
        assertSame(sydneyWest, service.getElevationRepository(point));
        // East of both worlds and outside NSW: no elevation.
        assertEquals(-3000, service.getElevation(new CoordinateImpl(-33.8, 151.3)));
        assertEquals(-3000, service.getElevation(new CoordinateImpl(-20, 151.0)));
    }
}
