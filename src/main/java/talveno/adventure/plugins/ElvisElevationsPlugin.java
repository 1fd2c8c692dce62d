package talveno.adventure.plugins;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import talveno.adventure.API;
import talveno.adventure.Adventure;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.elevation.ElvisNSWElevationService;
import talveno.adventure.events.ElevationsDownloadEvent;
import talveno.minecraft.core.CloudElevationRepositoryFactory;
import talveno.minecraft.core.ElevationRepository;
import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.minecraft.terrain3d.Terrain3D;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationData;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevation.ElevationsListener;

public class ElvisElevationsPlugin implements AdventurePlugin {

	@Override
	public void registerPlugin(final API api) {
		final File cacheFolder = Terrain3D.getCacheFolder();
		// The plugin stays inactive unless the cache folder already exists or the
		// elvisElevationService command-line parameter is given.
		if (!cacheFolder.exists() && api.getCommandLineParameterValue("elvisElevationService") == null) {
			return;
		}

		// The repositories are built on a background thread so registration does not wait for
		// them. As a daemon, the thread does not keep the JVM alive at exit.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				initialise(api, cacheFolder);
			}
		});
		thread.setDaemon(true);
		thread.start();

	}

	/**
	 * Installs the precise elevation service only if both repositories are created. On IOException
	 * the stack trace is printed and the current precise service is left in place.
	 */
	private void initialise(API api, File cacheFolder) {
		try {
			ElevationRepository elevationRepositoryBlueMountains = new CloudElevationRepositoryFactory("bluemountains",
					cacheFolder, new AwtImageReader(3), 1).getElevationRepository();
			ElevationRepository elevationRepositorySydneyWest = new CloudElevationRepositoryFactory("sydneywest",
					cacheFolder, new AwtImageReader(3), 1).getElevationRepository();
			ElevationService elevationService = new ElvisNSWElevationService(elevationRepositoryBlueMountains,
					elevationRepositorySydneyWest);
			elevationService.addElevationDownloadListener(getElevationDownloadListener(api, elevationService));
			api.elevations().setElevationServicePrecise(elevationService);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private ElevationsListener getElevationDownloadListener(final API api, final ElevationService elevationService) {
		return new ElevationsListener() {

			@Override
			public void elevationsDownloaded(Set<ElevationData> elevationDataDownloaded) {
				// not required
			}

			@Override
			public void elevationsDownloaded(GeoRectangle areaDownloaded) {
				// The order matters. Location elevations are refreshed first, then route walk
				// measurements are recalculated from them, and the event is posted last so
				// listeners see both.
				updateLocationElevations(api.getAdventure(), areaDownloaded, elevationService);
				api.getAdventure().getRoutes().stream().forEach(route -> route.updateWalkMeasurements());
				api.events().postEvent(new ElevationsDownloadEvent());
			}
		};
	}

	private void updateLocationElevations(Adventure adventure, GeoRectangle areaDownloaded, ElevationService elevationService) {
		// Nothing is updated when there is no adventure or the street map is empty.
		if (adventure == null || adventure.getStreetMap().isEmpty()) {
			return;
		}
		List<Location> allLocationsInArea = adventure.getStreetMap().getAllLocationsInArea(areaDownloaded);
		for (Location location : allLocationsInArea) {
			location.setElevation(elevationService.getElevation(location));
		}
	}

}
