/*
 * Finds NSW terrain elevations and uses them in two places. A daemon thread builds an NSW
 * elevation service from two cloud elevation repositories and makes it the adventure's precise
 * elevation service. A View menu item opens a 3D terrain view of the rectangle selected on the
 * map. When an area's elevations finish downloading, the street-map locations in that area get new
 * elevations, every route's walk measurements are recomputed and an ElevationsDownloadEvent is
 * posted. The background thread writes the service field and the menu action reads it on the Swing
 * thread, so the action reports an error until initialisation has finished.
 */
package talveno.adventure.plugins;

import com.google.common.eventbus.Subscribe;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;

import talveno.adventure.API;
import talveno.adventure.Adventure;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.Route;
import talveno.adventure.elevation.ElvisNSWElevationService;
import talveno.adventure.events.AdventureChangedEvent;
import talveno.adventure.events.ElevationsDownloadEvent;
import talveno.minecraft.core.CloudElevationRepositoryFactory;
import talveno.minecraft.core.ElevationRepository;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.World;
import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.minecraft.terrain3d.Terrain3D;
import talveno.minecraft.terrain3d.Translate;
import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationData;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevation.ElevationsListener;

public class ElvisElevationsPlugin implements AdventurePlugin {

	/**
	 * Volatile so the menu action's thread sees the value written by the initialisation thread. It
	 * stays null until initialise succeeds, and for good if that throws IOException.
	 */
	private volatile ElvisNSWElevationService nswElevationService;

	@Override
	public void registerPlugin(final API api) {
		final File cacheFolder = Terrain3D.getCacheFolder();
		// Either an existing cache folder or an elvisElevationService command-line parameter is
		// enough to continue. With neither, the plugin adds nothing, not even the menu item.
		if (!cacheFolder.exists() && api.getCommandLineParameterValue("elvisElevationService") == null) {
			return;
		}

		// Loading the repositories runs on its own thread, so registration returns without waiting
		// for it.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				initialise(api, cacheFolder);
			}
		});
		// As a daemon, this thread does not keep the JVM running at exit.
		thread.setDaemon(true);
		thread.start();

		api.ui().addMenuItem(API.MenuType.VIEW, new JMenuItem(get3DTerrainViewAction(api)));
	}

	/**
	 * Opens the 3D view of the selected rectangle's world; the view's markers follow the routes and
	 * the coordinate list on every change of the adventure.
	 */
	private Action get3DTerrainViewAction(final API api) {
		return new AbstractAction("3D Terrain View") {
			@Override
			public void actionPerformed(ActionEvent e) {
				GeoRectangle area = api.ui().getRectangularSelection();
				// A missing selection and a service that is not ready both give a null repository,
				// so the one check below covers both cases, as well as any null the service
				// returns.
				ElevationRepository repository = area == null || nswElevationService == null ? null
						: nswElevationService.getElevationRepository(area.getCentreCoordinate());
				if (repository == null) {
					api.notifyError(new RuntimeException("Select an area with NSW elevations first (Ctrl+drag on the map)"));
					return;
				}
				Terrain3D terrain3D = new Terrain3D(new World(repository, Translate.fromOsm(area)));
				terrain3D.start();
				Terrain3DView view = new Terrain3DView(api, terrain3D);
				// Once registered, the view re-syncs on every AdventureChangedEvent. The direct
				// sync() call draws the current state straight away, without waiting for an event.
				api.events().registerEventListener(view);
				view.sync();
			}
		};
	}

	/**
	 * Keeps the markers of a 3D view in step with the adventure while registered for its events.
	 */
	public static class Terrain3DView {
		private final API api;
		private final Terrain3D terrain3D;
		private final Terrain3DSync terrain3DSync;

		public Terrain3DView(API api, Terrain3D terrain3D) {
			this.api = api;
			this.terrain3D = terrain3D;
			this.terrain3DSync = new Terrain3DSync(terrain3D);
		}

		@Subscribe
		public void handleAdventureChangedEvent(AdventureChangedEvent event) {
			sync();
		}

		/**
		 * The routes and points are copied here and the markers changed on the 3D view's thread.
		 */
		public void sync() {
			World world = terrain3D.getWorld();
			// The routes and points are copied on the calling thread, so the queued task works on
			// a snapshot and not on lists that may change meanwhile.
			List<Route> routes = new ArrayList<>(api.getAdventure().getRoutes());
			List<Coordinate> waypoints = new ArrayList<>(api.coordinateList().getCoordinates());
			// The corners (0,0) and (width-1, height-1) cover the whole world; a 100x80 world, for
			// example, gives (99,79).
			terrain3D.enqueue(() -> terrain3DSync.syncRoutes(world, routes, waypoints, new Point(0, 0),
					new Point(world.getWidth() - 1, world.getHeight() - 1)));
		}
	}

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
			// Assigned only after the service is registered with the API, so the 3D action never
			// sees a half set-up service. The cast holds because the object was built as an
			// ElvisNSWElevationService.
			nswElevationService = (ElvisNSWElevationService) elevationService;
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
				// The order matters: location elevations are set first, so the route measurements
				// recomputed next use them, and listeners are told last.
				updateLocationElevations(api.getAdventure(), areaDownloaded, elevationService);
				api.getAdventure().getRoutes().stream().forEach(route -> route.updateWalkMeasurements());
				api.events().postEvent(new ElevationsDownloadEvent());
			}
		};
	}

	private void updateLocationElevations(Adventure adventure, GeoRectangle areaDownloaded, ElevationService elevationService) {
		// With no adventure or an empty street map there are no locations to update.
		if (adventure == null || adventure.getStreetMap().isEmpty()) {
			return;
		}
		List<Location> allLocationsInArea = adventure.getStreetMap().getAllLocationsInArea(areaDownloaded);
		for (Location location : allLocationsInArea) {
			location.setElevation(elevationService.getElevation(location));
		}
	}

}
