package talveno.adventure.client;

import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import talveno.adventure.TerrainMeasurements;

/**
 * The terrain breakdown of the selected walk, shown under its length and climb: one row a kind of
 * terrain the walk crosses, with its length in metres and its share of the walk.
 */
public class RouteTerrainPanel extends JPanel {

    public RouteTerrainPanel() {
        setLayout(new MigLayout("insets 0"));
    }

    public void setRouteMeasurements(TerrainMeasurements terrainMeasurements) {
        removeAll();
        int total = terrainMeasurements.getTotalDistance();
        for (Map.Entry<String, Integer> entry : terrainMeasurements.getDistanceByTerrain().entrySet()) {
            // Terrains the walk does not touch are left out.
            if (entry.getValue() > 0) {
                add(new JLabel(entry.getKey() + ":"));
                add(new JLabel(entry.getValue() + " m"), "align right");
                add(new JLabel(Math.round(entry.getValue() * 100f / total) + "%"), "align right, wrap");
            }
        }
        revalidate();
        repaint();
    }
}
