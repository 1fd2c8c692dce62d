/*
 * Swing panel that shows the map cursor's latitude, longitude and altitude, the current zoom,
 * details of the street under the mouse, and the distance of the latest proposed route. Map panel
 * mouse moves drive the coordinate and altitude lines, navigation callbacks store the zoom, and
 * event-bus subscriptions feed the street details and route distance. The zoom stored by
 * locationChanged is read by setCoordinate to pick between the precise and coarse elevation
 * services held statically in WalkMeasurements, which ElevationsProvider sets in its constructor.
 * Each street shown gets a fresh Walk and WalkMeasurements, built from the adventure's OSM graph,
 * to work out its climb figures.
 */
package talveno.adventure.client;

import com.google.common.eventbus.Subscribe;

import java.awt.Font;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jgrapht.Graph;

import talveno.adventure.AdventureSource;
import talveno.adventure.WalkMeasurements;
import talveno.adventure.events.MouseOverStreetEvent;
import talveno.adventure.events.RouteProposedEvent;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.elevation.ElevationService;
import talveno.osm.mappanel.MapPanelMouseListener;
import talveno.osm.mappanel.NavigationListener;
import talveno.osm.mappanel.NavigationLocation;

public class WayDetailsPanel extends JPanel implements NavigationListener, MapPanelMouseListener {
    private static final float STREET_NAME_LABEL_FONT_SIZE = 14f;
    /**
     * At this zoom or higher, altitude comes from the precise elevation service; at 13 or lower it
     * comes from the coarse one.
     */
    private static final int ELEVATION_DOWNLOAD_TRIGGER_MINIMUM_ZOOM = 14;
    private static final boolean DEBUG = false;
    private JLabel routeLabel;
    private JLabel latitude;
    private JLabel longitude;
    private JLabel otherTagsTextArea;
    private JLabel streetNameLabel;
    private JLabel highwayTypeLabel;
    private JLabel totalLengthLabel;
    private JLabel totalClimbLabel;
    private JLabel totalDescentLabel;
    private JLabel edgeWeightLabel;
    private JLabel totalCycleLabel;
    private JLabel zoomLabel;
    private JLabel altitudeLabel;
    private JLabel googleClimbLabel;

    private final AdventureSource adventureSource;

    /**
     * Shows at most four decimal places and drops trailing zeros, so 51.123456 is shown as
     * "51.1235" and 51.1 as "51.1".
     */
    private final DecimalFormat coordinateFormat = new DecimalFormat("###.####");
    /**
     * Stays 0 until the first locationChanged call, so the coarse elevation service is used until
     * then.
     */
    private int currentZoom;

    public WayDetailsPanel(AdventureSource adventureSource) {
        this.adventureSource = adventureSource;

        latitude = new JLabel();
        longitude = new JLabel();
        zoomLabel = new JLabel();
        altitudeLabel = new JLabel();
        routeLabel = new JLabel();
        streetNameLabel = new JLabel();
        streetNameLabel.setFont(streetNameLabel.getFont().deriveFont(STREET_NAME_LABEL_FONT_SIZE).deriveFont(Font.BOLD));
        highwayTypeLabel = new JLabel();
        totalLengthLabel = new JLabel();
        totalClimbLabel = new JLabel();
        totalDescentLabel = new JLabel();
        edgeWeightLabel = new JLabel();
        totalCycleLabel = new JLabel();
        otherTagsTextArea = new JLabel();

        // MigLayout builds a two-column grid: "wrap" ends a row, "span 2" lets a label fill both
        // columns, and the empty labels act as blank spacer rows.
        setLayout(new MigLayout());
        add(latitude);
        add(longitude,"wrap");
        add(zoomLabel);
        add(altitudeLabel,"wrap");
        add(routeLabel,"span 2, wrap");
        add(new JLabel(),"wrap");
        add(streetNameLabel,"span 2, wrap");
        add(highwayTypeLabel,"span 2, wrap");
        add(new JLabel("Length:"));
        add(totalLengthLabel,"wrap");
        add(new JLabel("Total climb:"));
        add(totalClimbLabel,"wrap");
        add(new JLabel("Total descent:"));
        add(totalDescentLabel,"wrap");
        add(new JLabel(""),"wrap");
        add(new JLabel("Other info:"),"wrap");
        add(otherTagsTextArea,"span 2, wrap");
    }

    private void setCoordinate(Coordinate coordinate) {
        latitude.setText("lat: " + formatCoordinate(coordinate.getLatitude()));
        longitude.setText("lng: " + formatCoordinate(coordinate.getLongitude()));
        // The service is chosen again on every mouse move, so a zoom change takes effect on the
        // next move.
        ElevationService elevationService = currentZoom >= ELEVATION_DOWNLOAD_TRIGGER_MINIMUM_ZOOM ?
                WalkMeasurements.getElevationServicePrecise() : WalkMeasurements.getElevationServiceCoarse();
        int elevation = elevationService.getElevation(coordinate);
        // -2000 and below mean no elevation is available
        String elevationString = elevation > -2000 ? elevation + "m" : "-";
        altitudeLabel.setText("altitude: " + elevationString);
    }

    private void setZoomLabel(int zoom) {
        // The text change is queued on the Swing event thread with invokeLater; all other label
        // updates in this class run on the calling thread.
        SwingUtilities.invokeLater(() -> zoomLabel.setText("zoom: " + zoom));
    }

    /**
     * A null street clears every detail label; otherwise the labels are filled from the street's
     * tags, its length and a climb calculation over a one-street Walk.
     */
    private void setStreet(Street street) {
        if (street != null) {
            Graph<Location, Street> graph = adventureSource.getAdventure().getOsmGraph();

            String labelText;
            // An unnamed street falls back to its lowercased highway description, so a title
            // always shows.
            if (street.getName().isEmpty()) {
                labelText = street.getHighwayDescription().toLowerCase();
            } else {
                labelText = street.getName();
            }
            streetNameLabel.setText("<html>" + labelText + "</html>");
            highwayTypeLabel.setText(street.getHighwayDescription());
            totalLengthLabel.setText(street.getLengthInMetres() + "m");
            otherTagsTextArea.setText(getOtherTagsTextHtml(street));
            Walk walk = new Walk(graph, street);
            // Climb is always measured with the precise chained service, whatever the current
            // zoom.
            WalkMeasurements walkMeasurements = new WalkMeasurements(WalkMeasurements.getElevationServicePrecise(), walk);
            // Climb, descent and cycling-equivalent values stay blank when the measurements report
            // that climb was not calculated.
            totalClimbLabel.setText(walkMeasurements.isClimbCalculated() ? walkMeasurements.getTotalClimb() + "m" : "");
            totalDescentLabel.setText(walkMeasurements.isClimbCalculated() ? walkMeasurements.getTotalDescent() + "m" : "");
            edgeWeightLabel.setText(graph.getEdgeWeight(street) + "m");
            totalCycleLabel.setText(walkMeasurements.isClimbCalculated() ? walkMeasurements.getEquivalentCyclingDistance() + "m" : "");
        } else {
            totalLengthLabel.setText("");
            totalClimbLabel.setText("");
            totalDescentLabel.setText("");
            highwayTypeLabel.setText("");
            streetNameLabel.setText("");
            otherTagsTextArea.setText("");
            edgeWeightLabel.setText("");
            totalCycleLabel.setText("");
        }
        // Repaints once after all labels change, for both the filled and the cleared case.
        repaint();
    }

    /**
     * Builds an HTML fragment listing the tags in sorted key order as "key: value<br>", leaving
     * out highway, name and any key starting with "source". For example, tags {surface=asphalt,
     * name=X, source:geometry=Y} give "<html>surface: asphalt<br></html>", and a street with no
     * other tags gives "<html></html>".
     */
    private String getOtherTagsTextHtml(Street street) {
        String text = "<html>";
        List<String> keys = new ArrayList<>(street.getTags().keySet());
        Collections.sort(keys);
        for (String key : keys) {
            if (!(key.equals("highway") || key.equals("name") || key.startsWith("source"))) {
                text += key + ": " + street.getTags().get(key) + "<br>";
            }
        }
        text += "</html>";
        return text;
    }

    private String formatCoordinate(double coordinate) {
        return coordinateFormat.format(coordinate);
    }

    @Override
    public void locationChanged(NavigationLocation navigationLocation) {
        // Stores the zoom before the label update so the next setCoordinate already uses the new
        // service choice.
        currentZoom = navigationLocation.getZoom();
        setZoomLabel(navigationLocation.getZoom());
    }


    @Subscribe
    public void handleMouseOverStreet(MouseOverStreetEvent event) {
        // The event's street may be null, which clears the details.
        setStreet(event.getStreet());
    }

    @Subscribe
    public void handleProposedRoute(RouteProposedEvent routeProposedEvent) {
        routeLabel.setText("Distance: " + routeProposedEvent.getProposedRoute().getDistanceInMetres() + "m");
    }

    @Override
    public void mouseMoved(double lat, double lng, MouseEvent mouseEvent) {
        // Each mouse move runs a new elevation lookup for the cursor position.
        setCoordinate(new CoordinateImpl(lat, lng));
    }

    /**
     * Clicks and presses are part of MapPanelMouseListener but change nothing in this panel.
     */
    @Override
    public void mouseClicked(double lat, double lng, MouseEvent mouseEvent) {

    }

    @Override
    public void mousePressed(double lat, double lng, MouseEvent mouseEvent) {

    }
}
