/*
 * Shows a walk's total length, climb, descent and equivalent flat walking and cycling distances as
 * plain integer labels in a two-column MigLayout. setWalk computes every figure from a new
 * WalkMeasurements on each call, and refresh repeats that for the stored walk.
 */
package talveno.adventure.client;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import talveno.adventure.WalkMeasurements;
import talveno.osm.Walk;

public class RoutePropertiesPanel extends JPanel {
    private Walk walk;
    private JLabel totalLengthLabel = new JLabel();
    private JLabel totalClimbLabel = new JLabel();
    private final JLabel totalDescentLabel;
    private JLabel equivalentWalkingFlatDistanceLabel;
    private final JLabel equivalentCyclingFlatDistanceLabel;

    public RoutePropertiesPanel() {
        totalDescentLabel = new JLabel();
        equivalentWalkingFlatDistanceLabel = new JLabel();
        equivalentCyclingFlatDistanceLabel = new JLabel();
        setLayout(new MigLayout());
        // Each caption/value pair ends with "wrap", so every row holds exactly one pair.
        this.add(new JLabel("Total length:"));
        this.add(totalLengthLabel, "wrap");
        this.add(new JLabel("Total climb:"));
        this.add(totalClimbLabel, "wrap");
        this.add(new JLabel("Total descent:"));
        this.add(totalDescentLabel, "wrap");
        this.add(new JLabel("Equiv. Flat Distance Walking:"));
        this.add(equivalentWalkingFlatDistanceLabel, "wrap");
        this.add(new JLabel("Equiv. Flat Distance Cycling:"));
        this.add(equivalentCyclingFlatDistanceLabel, "wrap");
    }

    /**
     * Null clears every label. Otherwise all figures are recomputed on each call using the
     * getElevationServiceCoarse service.
     */
    public void setWalk(Walk walk) {
        this.walk = walk;
        if (walk!= null) {
            WalkMeasurements walkMeasurements = new WalkMeasurements(WalkMeasurements.getElevationServiceCoarse(), walk);
            totalLengthLabel.setText(formatInt(walkMeasurements.getDistanceAlongGround()));
            totalClimbLabel.setText(formatInt(walkMeasurements.getTotalClimb()));
            totalDescentLabel.setText(formatInt(walkMeasurements.getTotalDescent()));
            equivalentWalkingFlatDistanceLabel.setText(formatInt(walkMeasurements.getEquivalentWalkingDistance()));
            equivalentCyclingFlatDistanceLabel.setText(formatInt(walkMeasurements.getEquivalentCyclingDistance()));
        } else {
            totalLengthLabel.setText("");
            totalClimbLabel.setText("");
            totalDescentLabel.setText("");
            equivalentWalkingFlatDistanceLabel.setText("");
            equivalentCyclingFlatDistanceLabel.setText("");
        }
        repaint();
    }

    /**
     * Produces plain decimal text with no unit or digit grouping.
     */
    private String formatInt(int intValue) {
        return Integer.toString(intValue);
    }

    /**
     * Recomputes from the stored walk, so the labels pick up any change in the walk or in the
     * coarse elevation data; when no walk is stored, it clears the labels.
     */
    public void refresh() {
        setWalk(walk);
    }
}
