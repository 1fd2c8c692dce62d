package talveno.osm.mappanel;

import java.awt.event.MouseEvent;

/**
 * A MapPanelMouseListener that ignores every event; subclasses override the ones they need.
 */
public abstract class MapPanelMouseAdapter implements MapPanelMouseListener {
    @Override
    public void mouseMoved(double lat, double lng, MouseEvent mouseEvent) {
    }

    @Override
    public void mouseClicked(double lat, double lng, MouseEvent mouseEvent) {
    }

    @Override
    public void mousePressed(double lat, double lng, MouseEvent mouseEvent) {
    }
}
