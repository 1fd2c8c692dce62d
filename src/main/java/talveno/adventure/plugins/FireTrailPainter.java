/*
 * Paints the street map's fire trails over the map view in an orange dashed line. It draws nothing
 * while disabled or when there is no adventure. Each edge of the street graph is tested by name,
 * and only those with a start or end inside the visible bounds are drawn. The shape of each street
 * is drawn by RoutesPainter.drawStreet.
 */
package talveno.adventure.plugins;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.Locale;

import talveno.adventure.Adventure;
import talveno.adventure.AdventureSource;
import talveno.osm.GeoRectangle;
import talveno.osm.Street;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;

/**
 * Marks the fire trails of the street map in view, the streets named "... Fire Trail" or
 * "... Fire Road".
 */
class FireTrailPainter implements MapPanelPainter {
	/**
	 * The stroke is 3 pixels wide, with dashes 10 pixels on and 5 off; butt caps keep each dash at
	 * its set length.
	 */
	private static final Stroke FIRE_TRAIL_STROKE = new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10,
			new float[] { 10, 5 }, 0);
	private static final Color FIRE_TRAIL_COLOUR = new Color(255, 120, 0);

	private final AdventureSource adventureSource;
	private boolean enabled = true;

	public FireTrailPainter(AdventureSource adventureSource) {
		this.adventureSource = adventureSource;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
		Adventure adventure = adventureSource.getAdventure();
		if (!enabled || adventure == null) {
			return;
		}
		GeoRectangle bounds = mapPanel.getBoundingBox();
		g2.setColor(FIRE_TRAIL_COLOUR);
		g2.setStroke(FIRE_TRAIL_STROKE);
		for (Street street : adventure.getStreetMap().getGraph().edgeSet()) {
			// A street that crosses the view with both of its ends outside is not drawn.
			if (isFireTrail(street) && (bounds.contains(street.getStart()) || bounds.contains(street.getEnd()))) {
				RoutesPainter.drawStreet(mapPanel, g2, street);
			}
		}
	}

	static boolean isFireTrail(Street street) {
		// A null name counts as empty. Lower-casing with Locale.ROOT makes the match ignore case
		// whatever the default locale, so "OLD FIRE ROAD" matches.
		String name = street.getName() == null ? "" : street.getName().toLowerCase(Locale.ROOT);
		return name.contains("fire trail") || name.contains("fire road");
	}
}
