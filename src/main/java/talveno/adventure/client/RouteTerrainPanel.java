package talveno.adventure.client;

import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import talveno.adventure.TerrainMeasurements;

/**
 * The terrain breakdown of the selected walk, shown under its length and climb: one row a kind of
 * terrain with its length in metres and its share of the walk.
 */
public class RouteTerrainPanel extends JPanel {

    public RouteTerrainPanel() {
        setLayout(new MigLayout("insets 0"));
    }

    public void setRouteMeasurements(TerrainMeasurements terrainMeasurements) {
        removeAll();
        Map<String, Integer> distanceByTerrain = terrainMeasurements.getDistanceByTerrain();
        int total = 0;
        for (int metres : distanceByTerrain.values()) {
            total += metres;
        }
        for (Map.Entry<String, Integer> entry : distanceByTerrain.entrySet()) {
            int percent = total > 0 ? Math.round(entry.getValue() * 100f / total) : 0;
            add(new JLabel(entry.getKey() + ":"));
            add(new JLabel(entry.getValue() + " m"), "align right");
            add(new JLabel(percent + "%"), "align right, wrap");
        }
        revalidate();
        repaint();
    }
}
