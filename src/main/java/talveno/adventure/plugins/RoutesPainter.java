package talveno.adventure.plugins;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.List;

import talveno.adventure.Adventure;
import talveno.adventure.AdventureSource;
import talveno.adventure.Route;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;

/**
 * Draws every route of the current adventure in its colour, the selected route wider, and then the
 * street under the mouse.
 */
class RoutesPainter implements MapPanelPainter {
	private static final Stroke ROUTE_STROKE = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	private static final Stroke SELECTED_ROUTE_STROKE = new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	private static final Stroke HIGHLIGHT_STROKE = new BasicStroke(7, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	private static final Color HIGHLIGHT_COLOUR = new Color(255, 0, 255, 110);

	private final AdventureSource adventureSource;
	private volatile Street highlightedStreet;

	public RoutesPainter(AdventureSource adventureSource) {
		this.adventureSource = adventureSource;
	}

	/**
	 * Null draws no highlight.
	 */
	public void setHighlightedStreet(Street street) {
		this.highlightedStreet = street;
	}

	@Override
	public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
		// The adventure is read on every paint, since loading and adding tiles replace it.
		Adventure adventure = adventureSource.getAdventure();
		if (adventure == null) {
			return;
		}
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Route currentRoute = adventureSource.getCurrentRoute();
		for (Route route : adventure.getRoutes()) {
			g2.setColor(route.getColour());
			g2.setStroke(route == currentRoute ? SELECTED_ROUTE_STROKE : ROUTE_STROKE);
			Walk walk = route.getWalkCompiler().getWalk();
			if (walk != null) {
				for (Street street : walk.getEdgeList()) {
					drawStreet(mapPanel, g2, street);
				}
			} else if (route.getWalkCompiler().getFirstStreet() != null) {
				drawStreet(mapPanel, g2, route.getWalkCompiler().getFirstStreet());
			}
		}
		Street street = highlightedStreet;
		if (street != null) {
			g2.setColor(HIGHLIGHT_COLOUR);
			g2.setStroke(HIGHLIGHT_STROKE);
			drawStreet(mapPanel, g2, street);
		}
	}

	/**
	 * Draws the street's line with the colour and stroke that g2 has.
	 */
	public static void drawStreet(MapPanel mapPanel, Graphics2D g2, Street street) {
		List<Location> locations = street.getAllLocations();
		int[] xs = new int[locations.size()];
		int[] ys = new int[locations.size()];
		for (int i = 0; i < locations.size(); i++) {
			Point point = mapPanel.getPixelPoint(locations.get(i));
			xs[i] = point.getX();
			ys[i] = point.getY();
		}
		g2.drawPolyline(xs, ys, xs.length);
	}

	/**
	 * Draws the street's line and a circle of the given size in pixels on each of its two end
	 * nodes, the graph's vertices.
	 */
	public static void paintStreetNodesPoly(MapPanel mapPanel, Graphics2D g2, Street street, int size) {
		drawStreet(mapPanel, g2, street);
		for (Location node : List.of(street.getStart(), street.getEnd())) {
			Point point = mapPanel.getPixelPoint(node);
			g2.drawOval(point.getX() - size / 2, point.getY() - size / 2, size, size);
		}
	}
}
