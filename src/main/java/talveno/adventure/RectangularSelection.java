/*
 * Lets the user draw a geographic selection rectangle on the map by dragging with the left button
 * while Control is held, and paints the current rectangle in red. A map-panel listener records
 * where a qualifying press happened. A separate AWT listener on the same panel tracks the drag and
 * the release, and the two share state through the fields. A selection appears only once the
 * pointer has moved at least the threshold distance, and a press that is released without such a
 * move clears it. The instance registers itself with the UI so other code can read getSelection.
 */
package talveno.adventure;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelMouseAdapter;
import talveno.osm.mappanel.MapPanelPainter;

public class RectangularSelection implements AdventurePlugin {

    /**
     * Minimum pointer travel, in screen pixels, before a press counts as a drag rather than a
     * click.
     */
    private static final int DRAG_THRESHOLD_PIXELS = 4;

    private API api;

    private Coordinate startCoordinate;

    /**
     * Held apart from startCoordinate so an earlier selection stays intact and visible until the
     * new press actually turns into a drag.
     */
    private Coordinate pressedCoordinate;

    private Point startPixel;

    private Coordinate endCoordinate;

    private boolean pressed;

    private boolean dragging;

    @Override
    public void registerPlugin(API api) {

        this.api = api;
        final MapPanel mapPanel = api.getMapPanel();

        mapPanel.addMapPanelMouseListener(new MapPanelMouseAdapter() {
            @Override
            public void mousePressed(double lat, double lng, MouseEvent e) {
                // Reset first, so that after a press that is not a selection gesture, the drag and
                // release handlers ignore the events.
                pressed = false;
                if (!isSelectionGesture(e)) return;
                pressedCoordinate = new CoordinateImpl(lat, lng);
                startPixel = e.getPoint();
                pressed = true;
                dragging = false;
            }
        });

        MouseAdapter dragListener = new MouseAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (!pressed) return;

                // For example, a pointer 3 pixels from the press point (3 < 4) is ignored; once
                // dragging has begun, this check no longer applies.
                if (!dragging && e.getPoint().distance(startPixel) < DRAG_THRESHOLD_PIXELS)
                    return;

                if (!dragging) {
                    // The first qualifying drag event replaces the old selection's corner with the
                    // new press point.
                    startCoordinate = pressedCoordinate;
                }
                dragging = true;

                endCoordinate = mapPanel.getCoordinate(e.getX(), e.getY());
                api.ui().repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (!pressed) return;
                pressed = false;

                // A press released before crossing the threshold removes any existing selection.
                if (!dragging) {
                    clear();
                } else {
                    endCoordinate = mapPanel.getCoordinate(e.getX(), e.getY());
                    dragging = false;
                }

                api.ui().repaint();
            }
        };

        mapPanel.addMouseListener(dragListener);
        mapPanel.addMouseMotionListener(dragListener);

        api.map().addMapPanelPainter(new MapPanelPainter() {
            @Override
            public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
                GeoRectangle selection = getSelection();
                // Nothing is drawn until both corners are set.
                if (selection == null) return;

                g2.setColor(Color.RED);
                g2.setStroke(new BasicStroke(2));
                mapPanel.drawRectangle(g2, selection);
            }
        });

        api.ui().setRectangularSelection(this);
    }

    /**
     * A gesture qualifies only with the left button plus Control, and only while the adventure
     * source is not in edit mode.
     */
    private boolean isSelectionGesture(MouseEvent e) {
        return e.getButton() == MouseEvent.BUTTON1 && e.isControlDown()
                && !api.getAdventureSource().isInEditMode();
    }

    private void clear() {
        startCoordinate = null;
        endCoordinate = null;
        dragging = false;
    }

    public GeoRectangle getSelection() {
        if (startCoordinate == null || endCoordinate == null)
            return null;
        // A bounding box of the two corners, so dragging in any direction gives the same
        // rectangle.
        return GeoRectangle.getBoundingBox(startCoordinate, endCoordinate);
    }

}
