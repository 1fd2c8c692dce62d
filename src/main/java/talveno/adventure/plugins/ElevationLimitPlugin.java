/*
 * Shades the map by SRTM elevation relative to a chosen minimum. The tab holds an Enabled box,
 * spinners for the minimum and the prominence, and a slider kept in step with the minimum spinner;
 * every change repaints. The painter samples the map on a 10 pixel grid. It draws a small red
 * square where the ground reaches the minimum and a yellow one where it is within the prominence
 * below. Clicking a coordinate row moves the slider to that point's elevation.
 */
package talveno.adventure.plugins;

import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.CoordinateListService;
import talveno.osm.Coordinate;
import talveno.osm.elevation.ElevationService;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;

/**
 * Colours the map based on how high it is.
 * Useful for example for finding climbable areas
 */

public class ElevationLimitPlugin implements AdventurePlugin {
    /**
     * Top of the slider and spinner ranges. A slider at this value turns painting off, and the
     * slider starts there.
     */
    private static final int MAX_ELEVATION = 2500;

    private JSlider slider;
    private ElevationService elevationService;
    private JLabel displayElevation;
    /**
     * Metres below the minimum that are still marked yellow; starts at 150.
     */
    private int prominence;
    private boolean enabled;

    @Override
    public void registerPlugin(final API api) {
        elevationService = api.elevations().getElevationServiceSRTM();

        api.ui().addTab("Elevation Limits", getTabPanel(api));
        api.map().addMapPanelPainter(getPainter());

        api.events().registerEventListener(this);
    }

    private MapPanelPainter getPainter() {
        return new MapPanelPainter() {
            @Override
            public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
                if (!enabled)
                    return;

                int minimumElevation = slider.getValue();
                // The slider starts at MAX_ELEVATION, so nothing is drawn until it is lowered,
                // even when enabled.
                if (minimumElevation >= MAX_ELEVATION)
                    return;

                // Sample the elevation on a 10 pixel grid
                int cutoffProminence = minimumElevation - prominence;
                g2.setColor(Color.ORANGE);
                int step = 10;
                // Edge filtering applies only at zoom 16 and above.
                boolean skipEdges = mapPanel.getNavigationLocation().getZoom() >= 16;

                // Holds the top-row elevation of the previous column, which each column's top
                // sample is compared with to detect a jump between columns.
                int previousXElevation = elevationService.getElevation(mapPanel.getCoordinate(0, 0));

                for (int x = 0; x < mapPanel.getWidth(); x += step) {
                    int previousElevation =
                            elevationService.getElevation(mapPanel.getCoordinate(x, 0));
                    // A column whose top elevation differs from the previous column's is skipped
                    // entirely and becomes the new reference.
                    if (skipEdges && previousElevation != previousXElevation) {
                        previousXElevation = previousElevation; // edge of SRTM map
                        continue;
                    }

                    for (int y = 0; y < mapPanel.getHeight(); y += step) {
                        Coordinate coordinate = mapPanel.getCoordinate(x, y);
                        int elevation = elevationService.getElevation(coordinate);

                        boolean paint = false;
                        // Red at or above the minimum elevation, yellow within the prominence below it
                        if (elevation >= minimumElevation) {
                            paint = true;
                            g2.setColor(Color.RED);
                        } else if (elevation >= cutoffProminence) {
                            paint = true;
                            g2.setColor(Color.YELLOW);
                        }

                        // SRTM file edges show up as a horizontal and vertical line at high zoom levels
                        // with a totally different elevation
                        paint = paint && (!skipEdges || elevation == previousElevation);
                        if (paint)
                            paintElevation(g2, x, y, step);

                        previousElevation = elevation;
                    }
                }
            }

            private void paintElevation(Graphics2D g2, int x, int y, int step) {
                // Squares are half a step wide (5 by 5 for a step of 10), leaving a 5 pixel gap
                // between them.
                g2.fillRect(x, y, step / 2, step / 2);
            }
        };
    }

    private JPanel getTabPanel(final API api) {
        JPanel result = new JPanel();
        final JSpinner elevationSpinner = new JSpinner(new SpinnerNumberModel(0, 0, MAX_ELEVATION, 1));
        slider = new JSlider(0, 0, MAX_ELEVATION, MAX_ELEVATION);
        slider.setPaintLabels(true);
        slider.setMajorTickSpacing(500);
        slider.setPreferredSize(new Dimension(1000, 20));
        slider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // The slider and spinner update each other. Setting an unchanged value fires no
                // new event, so the exchange stops after one round.
                elevationSpinner.setValue(slider.getValue());
                updateDisplay(api);
            }
        });
        elevationSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                slider.setValue((int) elevationSpinner.getValue());
            }
        });

        // Anything up to this much less than the minimum elevation will be marked yellow
        prominence = 150;
        final JSpinner prominenceSpinner = new JSpinner(
                new SpinnerNumberModel(prominence, 0, MAX_ELEVATION, 1));
        prominenceSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                prominence = (int) prominenceSpinner.getValue();
                updateDisplay(api);
            }
        });

        result.setLayout(new MigLayout());
        result.add(new JLabel("Set minimum elevation to display"));
        final JCheckBox enabledCheckbox = new JCheckBox("Enabled");
        enabledCheckbox.setSelected(false);
        enabledCheckbox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // A ChangeListener on a check box also fires on rollover and press, so enabled is
                // recomputed and the map repainted then too.
                enabled = enabledCheckbox.isSelected();
                updateDisplay(api);
            }
        });
        enabled = false;
        result.add(enabledCheckbox, "wrap");
        result.add(elevationSpinner, "wrap");
        result.add(prominenceSpinner, "wrap");
        displayElevation = new JLabel();
        result.add(displayElevation, "center,wrap");
        result.add(slider, "wrap");

        updateDisplay(api);
        return result;
    }

    private void updateDisplay(API api) {
        // A slider at 1000 with prominence 150 shows "1000m (850m)".
        displayElevation.setText(slider.getValue() + "m (" + (slider.getValue() - prominence) + "m)");
        api.ui().repaint();
    }

    @Subscribe
    public void handleCoordinateRowClickedEvent(CoordinateListService.CoordinateRowClickedEvent event) {
        // Only non-negative elevations move the slider. Moving it fires the slider listener, which
        // updates the spinner and the label and repaints.
        int elevation = elevationService.getElevation(event.coordinate);
        if (elevation >= 0)
            slider.setValue(elevation);
    }
}
