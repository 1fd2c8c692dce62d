/*
 * Measures the straight-line distance and bearing from a chosen point to the mouse on the map. The
 * "Distance from here..." map action fixes the start at the popup trigger coordinate and turns
 * measuring on. Mouse moves then update the end point and repaint, and the painter draws the line
 * with distance and bearing labels beside the end point. Escape or a middle-button press turns
 * measuring off. The three fields are the state these callbacks share.
 */
package talveno.adventure.plugins;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.GuiUtils;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.Geography;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelMouseAdapter;
import talveno.osm.mappanel.MapPanelMouseListener;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;

public class DistanceMeasurerPlugin implements AdventurePlugin {
    /**
     * Gate read by the painter and the mouse-move handler. Only the map action sets it; Escape and
     * a middle press clear it.
     */
    private boolean measuringEnabled;
    private Coordinate startPoint;
    private Coordinate endPoint;

    @Override
    public void registerPlugin(final API api) {
        addEscapeListener(api);
        api.map().addMapPanelPainter(getMapPanelPainter());
        api.getMapPanel().addMapPanelMouseListener(getMouseListener(api));
        api.map().addMapAction(getMapAction(api));
    }

    private static final String ESCAPE_INPUT_KEY = "distance.clear";

    private void addEscapeListener(final API api) {
        // WHEN_IN_FOCUSED_WINDOW makes Escape act whenever the window holding the map has focus,
        // not only when the map panel does.
        InputMap inputMap = api.getMapPanel().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = api.getMapPanel().getActionMap();
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Leaves both points set; the painter stops drawing because of this flag alone.
                measuringEnabled = false;
                api.ui().repaint();
            }
        };

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESCAPE_INPUT_KEY);
        actionMap.put(ESCAPE_INPUT_KEY, action);
    }

    private Action getMapAction(final API api) {
        return new AbstractAction("Distance from here...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                startPoint = api.getMapPanel().getPopupMenuTriggerCoordinate();
                // The end equals the start until the mouse moves, giving a zero-length line
                // labelled "0m".
                endPoint = startPoint;
                measuringEnabled = true;
                api.ui().repaint();
            }
        };
    }

    private MapPanelMouseListener getMouseListener(final API api) {
        return new MapPanelMouseAdapter() {
            @Override
            public void mouseMoved(double lat, double lng, MouseEvent mouseEvent) {
                if (measuringEnabled) {
                    endPoint = new CoordinateImpl(lat, lng);
                    api.ui().repaint();
                }
            }

            @Override
            public void mousePressed(double lat, double lng, MouseEvent mouseEvent) {
                // BUTTON2 is the middle button in AWT; left and right presses do not stop
                // measuring.
                if (mouseEvent.getButton() == MouseEvent.BUTTON2) {
                    measuringEnabled = false;
                    endPoint = null;
                    api.ui().repaint();
                }
            }
        };
    }

    private MapPanelPainter getMapPanelPainter() {
        return new MapPanelPainter() {
            @Override
            public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
                if (!measuringEnabled || startPoint == null || endPoint == null)
                    return;

                GuiUtils.setQualityGraphicsHints(g2);
                mapPanel.drawLine(g2, startPoint, endPoint);

                g2.setRenderingHint(
                        RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setFont(g2.getFont().deriveFont(Font.BOLD));

                // The int cast truncates to whole metres, so 1234.9 becomes 1234.
                int distance = (int) startPoint.distanceInMetres(endPoint);
                String distanceString = getDistanceString(distance);
                double angle = getAngle(startPoint, endPoint);
                String angleString = getAngleString(angle);
                Point point = mapPanel.getPixelPoint(endPoint);
                // Labels sit 20 pixels right of the end point: the distance on its baseline and
                // the bearing 20 pixels below.
                g2.drawString(distanceString, point.getX() + 20, point.getY());
                g2.drawString(angleString, point.getX() + 20, point.getY() + 20);
            }
        };
    }

    private String getAngleString(double angle) {
        return ((int)angle) + " degrees";
    }

    /**
     * Returns the clockwise bearing from north in degrees. It takes the atan of the east-west over
     * the north-south distance in metres, which lies between 0 and 90 degrees, then maps that into
     * the right quadrant.
     */
    private double getAngle(Coordinate startPoint, Coordinate endPoint) {
        double xDistance = Geography.longitudeToMetres(Math.abs(
                endPoint.getLongitude() - startPoint.getLongitude()), startPoint.getLatitude());
        double yDistance = Geography.latitudeToMetres(Math.abs(
                endPoint.getLatitude() - startPoint.getLatitude()));
        // Both distances are absolute, so the raw angle lies in 0..pi/2. With equal latitudes
        // yDistance is 0 and the quotient is infinite, which gives pi/2.
        double rawAngleInRadians = Math.atan(xDistance / yDistance);

        // Bias by the quadrant
        boolean east = endPoint.getLongitude() > startPoint.getLongitude();
        boolean north = endPoint.getLatitude() > startPoint.getLatitude();
        double angleInRadians = rawAngleInRadians;
        // Equal offsets to the south-east give a raw 45 degrees and 180 - 45 = 135. Due east has
        // equal latitudes, so north is false and pi - pi/2 gives 90.
        if (east && !north)
            angleInRadians = Math.PI - rawAngleInRadians;
        if (!east && !north)
            angleInRadians = Math.PI + rawAngleInRadians;
        if (!east && north)
            angleInRadians = 2 * Math.PI - rawAngleInRadians;
        double fractionOfTurn = angleInRadians / (2 * Math.PI);
        return 360 * fractionOfTurn;
    }

    private String getDistanceString(int distance) {
        // Below 10 km the text is whole metres, such as "9999m". From 10000 m it is kilometres
        // left-padded to width 7: 12345 becomes " 12.345km" and 10000 becomes "   10.0km".
        if (distance < 10 * 1000)
            return distance + "m";
        else
            return String.format("%1$7s", ((double)distance) / 1000) + "km";
    }
}
