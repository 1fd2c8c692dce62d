/*
 * Adds a map menu action that builds a terrain graph from NSW elevation data inside the user's
 * rectangular selection and loads it into the adventure's street map. The action finds the
 * ElvisNSWElevationService among the precise elevation services, turns its repository data for the
 * area into a flattened grid, and hands that grid to GraphBuilder with default parameters. Graph
 * vertices become street map vertices and edges become streets tagged water or land, after
 * converting grid positions back to GPS through an ASC offset snapped to the cell size. A painter
 * draws the streets from the most recent build, water in blue and the rest in orange.
 */
package talveno.adventure.plugins;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.swing.AbstractAction;
import javax.swing.Action;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.StreetMap;
import talveno.adventure.elevation.ElevationArrayExtractor;
import talveno.adventure.elevation.ElvisNSWElevationService;
import talveno.adventure.terraingraph.GraphBuilder;
import talveno.adventure.terraingraph.Grid;
import talveno.adventure.terraingraph.TerrainGraph;
import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.CoordinateTranslator;
import talveno.minecraft.core.ElevationRepository;
import talveno.minecraft.core.Point;
import talveno.minecraft.terrain3d.Translate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;

public class TerrainGraphPlugin implements AdventurePlugin {

	private static final int MINIMUM_CREEK_LENGTH = 200;
	private API api;
	/**
	 * Streets from the latest build only, read by the painter; each build replaces the list, while
	 * streets from earlier builds stay in the street map.
	 */
	private Collection<Street> streets = new ArrayList<>();

	@Override
	public void registerPlugin(API api) {
		this.api = api;

		api.getMapPanel().addMenuAction(getCreateGraphAction());
		api.getMapPanel().addPainter(getMapPanelPainter());
	}

	private MapPanelPainter getMapPanelPainter() {
		return new MapPanelPainter() {
			@Override
			public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
				g2.setStroke(new BasicStroke(2));
				for (Street street : streets) {
					g2.setColor(street.getHighwayTag().equals("water") ? Color.BLUE : Color.ORANGE);
					RoutesPainter.drawStreet(mapPanel, g2, street);
				}
			}
		};
	}

	private Action getCreateGraphAction() {
		return new AbstractAction("Create Terrain Graph") {
			@Override
			public void actionPerformed(ActionEvent e) {
				GeoRectangle area = api.ui().getRectangularSelection();
				if (area == null) return;

				ElevationRepository elevationRepository;
				try {
					// findFirst().get() throws NoSuchElementException when no NSW service is
					// configured, which the catch below reports.
					ElvisNSWElevationService nswElevationService = (ElvisNSWElevationService) api.elevations().getElevationServicePrecise().getElevationServices().stream()
							.filter(r -> r instanceof ElvisNSWElevationService).findFirst().get();
					elevationRepository = nswElevationService.getElevationRepository(area.getCentreCoordinate());
				} catch (NoSuchElementException ex) {
					api.notifyError(ex);
					return;
				}
				if (elevationRepository == null) {
					api.ui().notifyError(new RuntimeException("Could not get NSW Elevation Repository"));
					return;
				}


				float[][] data = ElevationArrayExtractor.createElevationArray(area, elevationRepository);

				GraphBuilder.Params params = GraphBuilder.Params.defaults();

				int cellSize = elevationRepository.getCellSize();

				// Grid dimensions come from the outer and first inner array lengths, matching the
				// layout flattenArray writes.
				Grid grid = new Grid(data.length, data[0].length, cellSize, 0, 0, 0, flattenArray(data));

				// Build progress is written to standard output.
				TerrainGraph terrainGraph = GraphBuilder.build(grid, params, System.out);

				addToStreetMap(terrainGraph, getAscOffset(area, elevationRepository), elevationRepository.getCoordinateTranslator());
			}
		};
	}

	private void addToStreetMap(TerrainGraph terrainGraph, Point ascOffset, CoordinateTranslator coordinateTranslator) {
		StreetMap streetMap = api.getAdventure().getStreetMap();

		Map<TerrainGraph.Vertex, Location> locationMap = new HashMap<>();

		// Every vertex is added, even one whose only edges are later skipped as short creeks.
		for (TerrainGraph.Vertex vertex : terrainGraph.vertices) {
			Location location = getLocationFromVertex(coordinateTranslator, ascOffset, vertex.x, vertex.y);
			streetMap.addVertex(location);
			locationMap.put(vertex, location);
		}
		streets = new ArrayList<>();
		for (TerrainGraph.Edge edge : terrainGraph.edges) {
			// First-order watercourse edges shorter than MINIMUM_CREEK_LENGTH are left out; other
			// watercourses and all land edges are kept.
			if (edge.type == TerrainGraph.EdgeType.WATERCOURSE && edge.strahler == 1 && edge.length < MINIMUM_CREEK_LENGTH) {
				continue;
			}
			Location start = locationMap.get(edge.from);
			Location end = locationMap.get(edge.to);
			List<Location> locations = new ArrayList<>();
			for (int index : edge.cells) {
				double x = terrainGraph.getGrid().x(index);
				double y = terrainGraph.getGrid().y(index);
				locations.add(getLocationFromVertex(coordinateTranslator, ascOffset, x, y));
			}
			streetMap.addStreet(start, end, locations, null,null);
			// Street is looked up again by its end locations so its highway tag can be set, which
			// the painter uses to pick the colour.
			Street street = streetMap.getStreet(start, end, null);
			street.setHighwayTag(edge.type == TerrainGraph.EdgeType.WATERCOURSE ? "water" : "land");
			streets.add(street);
		}
	}

	private Point getAscOffset(GeoRectangle area, ElevationRepository elevationRepository) {
		talveno.minecraft.core.GeoRectangle coreArea = Translate.fromOsm(area);
		CoordinateTranslator translator = elevationRepository.getCoordinateTranslator();
		int cellSize = elevationRepository.getCellSize();
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		// These points should be the top left in ASC terms, but just in case it finds minimums anyway, instead
		// of crashing.
		for (Coordinate corner : List.of(coreArea.getBottomLeft(), coreArea.getBottomRight(), coreArea.getTopLeft(), coreArea.getTopRight())) {
			Point p = translator.convertGpsToAsc(corner);
			minX = Math.min(minX, p.getX());
			minY = Math.min(minY, p.getY());
		}
		// floorDiv snaps down even for negatives: with cell size 5, 1234 becomes 1230 and -3
		// becomes -5.
		return new Point(
				Math.floorDiv(minX, cellSize) * cellSize,
				Math.floorDiv(minY, cellSize) * cellSize
		);
	}

	/**
	 * Vertex coordinates are floored before adding the offset: offset (1230, 400) and vertex (2.7,
	 * 3.1) give ASC (1232, 403), which is then converted to GPS.
	 */
	private Location getLocationFromVertex(CoordinateTranslator translator, Point ascOffset, double vertexX, double vertexY) {
		int ascX = ascOffset.getX() + (int) Math.floor(vertexX);
		int ascY = ascOffset.getY() + (int) Math.floor(vertexY);
		Coordinate coordinate = translator.convertAscToGps(ascX, ascY);
		return new Location(coordinate.getLatitude(), coordinate.getLongitude());
	}

	/**
	 * Flattens with the first index varying fastest: element [x][y] goes to y * array.length + x,
	 * so in a 3 by 2 array [1][1] lands at 4. Assumes a non-empty rectangular array, since the
	 * size comes from the first inner array.
	 */
	public static float[] flattenArray(float[][] array) {
		float[] result = new float[array.length * array[0].length];
		int rowLength = array.length;
		for (int x = 0; x < rowLength; x++) {
			for (int y = 0; y < array[x].length; y++) {
				result[y * rowLength + x] = array[x][y];
			}
		}
		return result;
	}


}
