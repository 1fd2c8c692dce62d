/*
 * Holds one proposed route for the map to preview and draws its streets and any freehand segment
 * with a dashed, partly transparent stroke. setProposedRoute and clear replace the shared value,
 * and setEnabled hides it without forgetting it.
 */
package talveno.adventure.plugins;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

import talveno.adventure.ProposedRoute;
import talveno.osm.Street;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;

/**
 * Draws, dashed, what a click at the mouse position would add to the route being edited: the
 * streets it would walk and any freehand line.
 */
class ProposedRoutePainter implements MapPanelPainter {
	private static final Stroke PROPOSED_STROKE = new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10,
			new float[] { 8, 6 }, 0);
	private static final Color PROPOSED_COLOUR = new Color(0, 90, 255, 200);

	private volatile ProposedRoute proposedRoute;
	private volatile boolean enabled = true;

	public void setProposedRoute(ProposedRoute proposedRoute) {
		this.proposedRoute = proposedRoute;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void clear() {
		proposedRoute = null;
	}

	@Override
	public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
		// Read once into a local, so a clear() from another thread cannot null it between the
		// check and the drawing.
		ProposedRoute route = proposedRoute;
		if (!enabled || route == null) {
			return;
		}
		g2.setColor(PROPOSED_COLOUR);
		g2.setStroke(PROPOSED_STROKE);
		if (route.getProposedStreets() != null) {
			for (Street street : route.getProposedStreets()) {
				RoutesPainter.drawStreet(mapPanel, g2, street);
			}
		}
		// The freehand line needs both ends.
		if (route.getFreehandStart() != null && route.getFreehandEnd() != null) {
			mapPanel.drawLine(g2, route.getFreehandStart(), route.getFreehandEnd());
		}
	}
}
