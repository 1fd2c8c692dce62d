package talveno.osm.mappanel;

import java.awt.event.MouseEvent;

/**
 * Mouse events on the map, with the latitude and longitude under the pointer.
 */
public interface MapPanelMouseListener {
    void mouseMoved(double lat, double lng, MouseEvent mouseEvent);

    void mouseClicked(double lat, double lng, MouseEvent mouseEvent);

    void mousePressed(double lat, double lng, MouseEvent mouseEvent);
}
