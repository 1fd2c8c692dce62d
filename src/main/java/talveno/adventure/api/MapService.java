/*
 * Holds the map panel and the layered panel that wraps it, and forwards scrolling, painter
 * registration, menu actions and right-hand overlays to one of the two. Construction switches the
 * map panel to the cycle map layer and gives it a popup menu, so callers get a panel already
 * configured.
 */
package talveno.adventure.api;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import talveno.adventure.Route;
import talveno.adventure.client.AdventureMapPanel;
import talveno.osm.GeoRectangle;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;

public class MapService {
    private MapPanel mapPanel;
    private AdventureMapPanel layeredMapPanel;
    private static final String THUNDERFOREST_API_KEY = "YOUR_THUNDERFOREST_API_KEY";

    public MapService(MapPanel mapPanel, AdventureMapPanel layeredMapPanel) {
        this.mapPanel = mapPanel;
        this.layeredMapPanel = layeredMapPanel;
        this.mapPanel.enableCycleMap(THUNDERFOREST_API_KEY);
        // Gives the map panel an empty popup menu at construction, before any caller can reach it
        // through this service.
        this.mapPanel.setComponentPopupMenu(new JPopupMenu());
    }

    public MapPanel getMapPanel() {
        return mapPanel;
    }

    public AdventureMapPanel getLayeredMapPanel() {
        return layeredMapPanel;
    }

    public void scrollToRoute(Route route) {
        // Does nothing for a null route or one whose compiled walk is still null, since there is
        // then no bounding box to scroll to.
        if (route != null && route.getWalkCompiler().getWalk() != null) {
            mapPanel.scrollToBoundingBox(route.getWalkCompiler().getWalk().getBoundingBox());
        }
    }

    public void scrollToBoundingBox(GeoRectangle boundingBox) {
        mapPanel.scrollToBoundingBox(boundingBox);
    }

    public void addMapPanelPainter(MapPanelPainter mapPanelPainter) {
        mapPanel.addPainter(mapPanelPainter);
    }

    public void addMapOverlay(JPanel panel, int yPosition, int height, int width) {
        // The overlay's size is passed on as height then width, the same order as this method's
        // parameters.
        layeredMapPanel.addPanelToRightHandSide(panel, yPosition, height,width);
    }

    public void addMapAction(Action action) {
        mapPanel.addMenuAction(action);
    }

}
