/*
 * Imports a GPX file chosen by the user. Its waypoints become street-map vertices and
 * coordinate-list rows. Each track and each route becomes a new adventure route built from its
 * sequence of points. A point sequence is cut into streets of up to LOCATIONS_PER_STREET points
 * that share end points; these are added to the street map, joined into a walk and wrapped in a
 * WalkCompiler before the adventure creates the route. Afterwards the map scrolls to the first
 * added route, and tracks are added before routes.
 */
package talveno.adventure.plugins;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;

import nu.xom.Element;
import nu.xom.ParsingException;

import org.jgrapht.Graph;

import talveno.adventure.API;
import talveno.adventure.Adventure;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.ChangeHistory;
import talveno.adventure.CoordinateListService;
import talveno.adventure.GPXReader;
import talveno.adventure.GuiUtils;
import talveno.adventure.Route;
import talveno.adventure.StreetMap;
import talveno.adventure.WalkCompiler;
import talveno.adventure.WalkMeasurements;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.elevation.ElevationService;

public class GPXPlugin implements AdventurePlugin {

	private static final String GPX_NAMESPACE = "http://www.topografix.com/GPX/1/1";

	private ElevationService elevationService;
	private API api;

	@Override
	public void registerPlugin(API api) {
		this.api = api;
		api.ui().addMenuItem(API.MenuType.FILE, new JMenuItem(getImportGPXAction()));
		// The service is read once at registration, so waypoint elevations use whichever precise
		// service was set at that moment.
		elevationService = api.elevations().getElevationServicePrecise();
	}

	private Action getImportGPXAction() {
		return new AbstractAction("Import GPX...") {

			@Override
			public void actionPerformed(ActionEvent e) {
				File gpxFile = chooseGPXFile(api.ui().getTopLevelWindow(), api.getUserPreferencesService().getSaveFolder());
				// A cancelled dialog imports nothing.
				if (gpxFile == null) {
					return;
				}
				List<Route> addedRoutes = new ArrayList<>();
				try {
					Element rootElement = GPXReader.getRootElement(gpxFile);
					List<Location> waypoints = GPXReader.getWayPoints(rootElement);
					addWaypointsToStreetMap(waypoints);
					addWaypointsToCoordinateList(waypoints);
					addedRoutes.addAll(getTracks(rootElement));
					addedRoutes.addAll(getRoutes(rootElement));

				} catch (IOException | ParsingException e1) {
					// Any IOException or ParsingException is reported and the method returns
					// without scrolling. Anything added to the adventure before the failure stays
					// there.
					api.notifyError(e1);
					return;
				}
				// A file with waypoints only leaves the map where it is.
				if (!addedRoutes.isEmpty()) {
					api.map().scrollToRoute(addedRoutes.get(0));
				}
			}
		};
	}

	private void addWaypointsToStreetMap(Collection<Location> waypoints) {
		for (Location location : waypoints) {
			api.getAdventure().getStreetMap().addVertex(location);
		}
	}

	private void addWaypointsToCoordinateList(Collection<Location> wayPoints) {
		for (Location waypoint : wayPoints) {
			int elevation = elevationService.getElevation(waypoint);
			// Negative elevations are shown as 0 in the list.
			if (elevation < 0) {
				elevation = 0;
			}
			CoordinateListService.DisplayedCoordinate displayedCoordinate = new CoordinateListService.DisplayedCoordinate(
					waypoint, waypoint.getTagValue("name"), 0.0, CoordinateListService.CoordinateColour.MEDIUM);
			// The row holds the elevation and the waypoint's "name" tag, which is also the
			// coordinate's label.
			api.coordinateList().addRow(displayedCoordinate, elevation, displayedCoordinate.getLabel());
		}
	}

	private List<Route> getTracks(Element rootElement) {
		// The counter rises for every trk element, named or not, so an unnamed third track is
		// called "Track #3".
		int trackNumber = 1;

		List<Route> result = new ArrayList<>();
		for (Element trackElement : GPXReader.getChildElements(rootElement, "trk")) {
			List<Location> locations = GPXReader.getCoordinatesFromGPXTrack(trackElement);
			WalkCompiler walkCompiler = createWalkCompiler(api, locations);
			String trackName = "Track #" + trackNumber;
			trackNumber++;
			Element nameElement = GPXReader.getFirstChildElement(trackElement, "name");
			if (nameElement != null) {
				trackName = nameElement.getValue();
			}
			result.add(api.getAdventure().addNewRoute(walkCompiler, trackName));
		}
		return result;
	}

	private List<Route> getRoutes(Element rootElement) {
		int routeNumber = 1;
		List<Route> result = new ArrayList<>();
		for (Element routeElement : GPXReader.getChildElements(rootElement, "rte")) {
			List<Location> locations = GPXReader.getCoordinatesFromGPXRoute(routeElement);
			WalkCompiler walkCompiler = createWalkCompiler(api, locations);
			// Routes are also named "Track #n" when they have no name, with their own counter
			// starting at 1, so a file can hold both a track and a route called "Track #1".
			String trackName = "Track #" + routeNumber;
			routeNumber++;
			Element nameElement = GPXReader.getFirstChildElement(routeElement, "name");
			if (nameElement != null) {
				trackName = nameElement.getValue();
			}
			result.add(api.getAdventure().addNewRoute(walkCompiler, trackName));
		}
		return result;
	}

	private WalkCompiler createWalkCompiler(API api, List<Location> locations) {
		Walk walk = createWalk(api.getAdventure().getStreetMap(), locations);

		Adventure adventure = api.getAdventure();
		Graph<Location, Street> graph = adventure.getOsmGraph();
		// The compiler uses WalkMeasurements' precise elevation service, not this plugin's
		// elevationService field.
		return new WalkCompiler(adventure.getStreetMap(), adventure, WalkMeasurements.getElevationServicePrecise(), walk,
				new ChangeHistory(graph));

	}

	private Walk createWalk(StreetMap streetMap, List<Location> locations) {
		List<Street> streets = createStreets(streetMap, locations, LOCATIONS_PER_STREET);
		return new Walk(streetMap.getGraph(), streets, null, 0.0);
	}

	/**
	 * The number of points in each street, counting the end point it shares with the next street.
	 */
	public static final int LOCATIONS_PER_STREET = 10;

	private List<Street> createStreets(StreetMap streetMap, List<Location> locations, int locationsPerStreet) {
		List<Street> result = new ArrayList<>();
		int startIndex = 0;
		// For example, with 25 points and 10 per street the streets span indexes 0-9, 9-18 and
		// 18-24, and the loop then stops because 24 is not below 24. A list with fewer than two
		// points gives no streets.
		while (startIndex < locations.size() - 1) {
			int endIndex = Math.min(startIndex + locationsPerStreet, locations.size());
			List<Location> streetLocations = locations.subList(startIndex, endIndex);
			Street street = createStreet(streetMap, streetLocations);
			result.add(street);
			// Stepping back one index makes each street start where the last one ended, so the
			// walk stays connected.
			startIndex = endIndex - 1;
		}
		return result;
	}

	private Street createStreet(StreetMap streetMap, List<Location> locations) {
		Location startLocation = locations.get(0);
		Location endLocation = locations.get(locations.size() - 1);
		// Both end points are added as vertices before the street joins them; the full point list,
		// middle points included, is passed to the street.
		streetMap.addVertex(startLocation);
		streetMap.addVertex(endLocation);
		streetMap.addStreet(startLocation, endLocation, locations, null, null);
		// The new street is fetched again by its two end points and returned.
		return streetMap.getStreet(startLocation, endLocation, null);
	}


	private File chooseGPXFile(Component parent, File directory) {
		JFileChooser chooser = GuiUtils.createFileChooser(directory);
		if (chooser.showDialog(parent, "Open") != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File result = chooser.getSelectedFile();
		// The chosen file's folder becomes the save folder, so later file dialogs open there.
		api.getUserPreferencesService().setSaveFolder(result.getParentFile());
		return result;
	}


}
