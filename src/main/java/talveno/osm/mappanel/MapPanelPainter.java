package talveno.osm.mappanel;

import java.awt.Graphics2D;

/**
 * Draws over the map's tiles. The graphics are in the panel's pixels and are shared by all
 * painters, which are called in the order they were added.
 */
public interface MapPanelPainter {
    void paintOnMap(Graphics2D g2, MapPanel mapPanel);
}
