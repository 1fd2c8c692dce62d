/*
 * Builds the elevation services at construction and publishes them in WalkMeasurements' static
 * fields. An SRTM3 service with memory and disk caches feeds a smoothed service used as the coarse
 * source. A ChainedElevationService, seeded with that coarse service, is the precise source. One
 * shared listener is attached to the SRTM service and to every service added later, either through
 * setElevationServicePrecise or an ElevationServiceAdded event. When an area is downloaded, the
 * listener fills in street-map locations in that area and then posts an ElevationsDownloadEvent.
 */
package talveno.adventure.elevation;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.util.Set;

import talveno.adventure.Adventure;
import talveno.adventure.AdventureSource;
import talveno.adventure.Utils;
import talveno.adventure.WalkMeasurements;
import talveno.adventure.api.EventService;
import talveno.adventure.api.StorageService;
import talveno.adventure.events.ElevationServiceAdded;
import talveno.adventure.events.ElevationsDownloadEvent;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationData;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevation.ElevationsListener;
import talveno.osm.elevationsrtm.ElevationServiceSRTM;
import talveno.osm.elevationsrtm.ElevationServiceSmoothedSRTM;
import talveno.osm.elevationsrtm.FileSRTMCache;
import talveno.osm.elevationsrtm.MemoryElevationSRTMTileCache;
import talveno.osm.elevationsrtm.SRTM1URLGenerator;
import talveno.osm.elevationsrtm.SRTM3URLGenerator;

/**
 * Creates and stores all elevationservices used in an Adventure instance.
 * <p>
 * The responsibilities are:
 * <p>
 * Provide one unchained and one chained ElevationService
 * Keep the elevation location in sync with the elevations of the street
 */
public class ElevationsProvider {
    private ElevationServiceSRTM elevationServiceSRTM;
    private ChainedElevationService elevationServicePrecise;
    /**
     * Kept as a field so the same listener can be attached to services that arrive after
     * construction.
     */
    private ElevationsListener elevationsListener;

    public ElevationsProvider(StorageService storageService, EventService eventService, AdventureSource adventureSource) {
        elevationsListener = new ElevationsListener() {
            @Override
            public void elevationsDownloaded(GeoRectangle areaDownloaded) {
                // The location update finishes before the event is posted, so subscribers see the
                // new elevations.
                updateLocationElevations(adventureSource.getAdventure(), areaDownloaded);
                eventService.postEvent(new ElevationsDownloadEvent());
            }

            @Override
            public void elevationsDownloaded(Set<ElevationData> elevationDataDownloaded) {
                // This callback only posts the event; it updates no locations.
                eventService.postEvent(new ElevationsDownloadEvent());
            }
        };

        elevationServiceSRTM = createSRTM3ElevationService(storageService);
        // Fetching is switched on before the listener is attached, and both happen in this
        // constructor.
        elevationServiceSRTM.enableElevationFetching();
        elevationServiceSRTM.addElevationDownloadListener(elevationsListener);
        ElevationService elevationServiceCoarse = new ElevationServiceSmoothedSRTM(elevationServiceSRTM);
        // WayDetailsPanel and WalkMeasurements read these static services, so they are unset until
        // this constructor has run.
        WalkMeasurements.setElevationServiceCoarse(elevationServiceCoarse);

        elevationServicePrecise = new ChainedElevationService();
        // Being added first, the coarse service is asked last and acts as the fallback behind
        // every service added later.
        elevationServicePrecise.addElevationService(elevationServiceCoarse);
        WalkMeasurements.setElevationServicePrecise(elevationServicePrecise);

        // Registration lets the @Subscribe handler below receive ElevationServiceAdded events.
        eventService.registerEventListener(this);
    }

    public ElevationServiceSRTM getElevationServiceSRTM() {
        return elevationServiceSRTM;
    }

    public ChainedElevationService getElevationServicePrecise() {
        return elevationServicePrecise;
    }

    /**
     * Differs from the SRTM3 factory only in the directory name, the cache constructor arguments
     * and the URL generator.
     */
    private ElevationServiceSRTM createSRTM1ElevationService(StorageService storageService) {
        MemoryElevationSRTMTileCache ramCache = new MemoryElevationSRTMTileCache(10);
        // The directory is created under the application data directory if it does not exist yet.
        File elevationStorageDirectory = Utils.createDirectoryIfDoesntExist(new File(storageService.getApplicationDataDirectory(), "ElevationDataSRTM1"));
        FileSRTMCache diskCache = new FileSRTMCache(elevationStorageDirectory, 3601);
        return new ElevationServiceSRTM(ramCache, diskCache, new SRTM1URLGenerator());
    }

    private ElevationServiceSRTM createSRTM3ElevationService(StorageService storageService) {
        MemoryElevationSRTMTileCache ramCache = new MemoryElevationSRTMTileCache(30);
        File elevationStorageDirectory = Utils.createDirectoryIfDoesntExist(new File(storageService.getApplicationDataDirectory(), "ElevationDataSRTM3"));
        FileSRTMCache diskCache = new FileSRTMCache(elevationStorageDirectory, 1201);
        return new ElevationServiceSRTM(ramCache, diskCache, new SRTM3URLGenerator());
    }

    /**
     * Does nothing when there is no adventure or its street map is empty. Only locations whose
     * elevation is negative get a value, so elevations already set are kept. Values come from the
     * raw SRTM service, not the smoothed or chained one.
     */
    private void updateLocationElevations(Adventure adventure, GeoRectangle areaDownloaded) {
        if (adventure == null || adventure.getStreetMap().isEmpty()) {
            return;
        }
        for (Location location : adventure.getStreetMap().getAllLocationsInArea(areaDownloaded)) {
            if (location.getElevation() < 0) {
                location.setElevation(elevationServiceSRTM.getElevation(location));
            }
        }
    }


    @Subscribe
    public void handleElevationServiceAdded(ElevationServiceAdded event) {
        // Hooks any announced service into the same location update and event posting as the SRTM
        // service.
        event.getElevationService().addElevationDownloadListener(elevationsListener);
    }

    public void setElevationServicePrecise(ElevationService elevationService) {
        // Adds rather than replaces: the chain asks the new service first, ahead of every service
        // added before it.
        elevationServicePrecise.addElevationService(elevationService);
        elevationService.addElevationDownloadListener(elevationsListener);
    }
}
