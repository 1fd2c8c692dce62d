/*
 * Receives mouse-over events through an event bus subscription and updates the labels on the Swing
 * event thread. The handler only takes the event's location and queues showLocation. That method
 * blanks every label for a null location, or fills them from the location's name, coordinates,
 * elevation and remaining tags. The labels are built and laid out once, so each event only changes
 * their text.
 */
package talveno.adventure.client;

import com.google.common.eventbus.Subscribe;

import java.awt.Font;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import talveno.adventure.events.MouseOverLocationEvent;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationService;

/**
 * Shows the point of interest under the mouse, below the way details: its name, coordinate,
 * elevation and other tags. It is blank while no point of interest is near the mouse.
 */
public class LocationDetailsPanel extends JPanel {
    private static final float NAME_LABEL_FONT_SIZE = 14f;

    private final ElevationService elevationService;
    /**
     * Keeps at most four decimals and drops trailing zeros: 151.20930 shows as 151.2093 and 33.5
     * as 33.5.
     */
    private final DecimalFormat coordinateFormat = new DecimalFormat("###.####");
    private final JLabel nameLabel = new JLabel();
    private final JLabel latitudeLabel = new JLabel();
    private final JLabel longitudeLabel = new JLabel();
    private final JLabel elevationLabel = new JLabel();
    private final JLabel tagsLabel = new JLabel();

    public LocationDetailsPanel(ElevationService elevationServicePrecise) {
        this.elevationService = elevationServicePrecise;
        nameLabel.setFont(nameLabel.getFont().deriveFont(NAME_LABEL_FONT_SIZE).deriveFont(Font.BOLD));
        setLayout(new MigLayout());
        add(nameLabel, "span 2, wrap");
        add(latitudeLabel);
        add(longitudeLabel, "wrap");
        add(elevationLabel, "span 2, wrap");
        add(tagsLabel, "span 2, wrap");
    }

    /**
     * A Guava EventBus subscriber runs on the thread that posted the event, so the label changes
     * are queued for the Swing event thread instead.
     */
    @Subscribe
    public void handleMouseOverLocation(MouseOverLocationEvent event) {
        Location location = event.getLocation();
        SwingUtilities.invokeLater(() -> showLocation(location));
    }

    private void showLocation(Location location) {
        if (location == null) {
            nameLabel.setText("");
            latitudeLabel.setText("");
            longitudeLabel.setText("");
            elevationLabel.setText("");
            tagsLabel.setText("");
        } else {
            nameLabel.setText("<html>" + location.getTagString("name") + "</html>");
            latitudeLabel.setText("lat: " + coordinateFormat.format(location.getLatitude()));
            longitudeLabel.setText("lng: " + coordinateFormat.format(location.getLongitude()));
            // The location's own elevation wins; otherwise the precise service is asked, and a
            // negative result from either shows "-".
            int elevation = location.getElevation() >= 0 ? location.getElevation() : elevationService.getElevation(location);
            elevationLabel.setText("elevation: " + (elevation >= 0 ? elevation + "m" : "-"));
            tagsLabel.setText(getTagsTextHtml(location));
        }
        repaint();
    }

    private String getTagsTextHtml(Location location) {
        StringBuilder text = new StringBuilder("<html>");
        // With no tags the label gets only "<html></html>" and shows nothing.
        if (location.getTags() != null) {
            for (String[] tag : location.getTags()) {
                // The name is skipped because nameLabel already shows it; each other tag is a key
                // and value pair on its own line.
                if (!tag[0].equals("name")) {
                    text.append(tag[0]).append(": ").append(tag[1]).append("<br>");
                }
            }
        }
        return text.append("</html>").toString();
    }
}
