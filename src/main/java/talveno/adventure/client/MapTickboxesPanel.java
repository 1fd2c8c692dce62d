package talveno.adventure.client;

import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import talveno.adventure.UserPreferencesService;

/**
 * The column of tickboxes over the map that picks the background layers: OpenStreetMap, the
 * terrain (cycle) map and each named map source. The ticks are kept in the user preferences.
 */
public class MapTickboxesPanel extends JPanel {
    private static final String PREFERENCE_PREFIX = "MapTickbox_";
    private static final String OSM_LABEL = "OpenStreetMap";
    private static final String TERRAIN_LABEL = "Terrain";
    private static final float CHECKBOX_FONT_SIZE = 10f;

    private final Preferences preferences;
    private final JCheckBox osmCheckbox;
    private final JCheckBox terrainCheckbox;
    private final Map<String, JCheckBox> sourceCheckboxes = new LinkedHashMap<>();
    private ItemListener itemListener;

    public MapTickboxesPanel(UserPreferencesService userPreferencesService, String... sourceNames) {
        this.preferences = userPreferencesService.getPreferences();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        // Only OpenStreetMap is ticked until the user chooses otherwise.
        osmCheckbox = createCheckbox(OSM_LABEL, true);
        terrainCheckbox = createCheckbox(TERRAIN_LABEL, false);
        for (String sourceName : sourceNames) {
            sourceCheckboxes.put(sourceName, createCheckbox(sourceName, false));
        }
    }

    private JCheckBox createCheckbox(String name, boolean selectedByDefault) {
        JCheckBox checkbox = new JCheckBox(name, preferences.getBoolean(PREFERENCE_PREFIX + name, selectedByDefault));
        checkbox.setFocusable(false);
        // The column is only 120 pixels wide.
        checkbox.setFont(checkbox.getFont().deriveFont(CHECKBOX_FONT_SIZE));
        checkbox.addItemListener(e -> preferences.putBoolean(PREFERENCE_PREFIX + name, checkbox.isSelected()));
        add(checkbox);
        return checkbox;
    }

    /**
     * The source names are those given to the constructor; an unknown name throws.
     */
    public JCheckBox getCheckbox(String sourceName) {
        JCheckBox checkbox = sourceCheckboxes.get(sourceName);
        if (checkbox == null) {
            throw new IllegalArgumentException("No tickbox for map source " + sourceName);
        }
        return checkbox;
    }

    public JCheckBox getOsmCheckbox() {
        return osmCheckbox;
    }

    public JCheckBox getTerrainCheckbox() {
        return terrainCheckbox;
    }

    /**
     * The one listener told of a tick change on any box; it replaces the previous one.
     */
    public void setItemListener(ItemListener itemListener) {
        for (JCheckBox checkbox : getAllCheckboxes()) {
            checkbox.removeItemListener(this.itemListener);
            checkbox.addItemListener(itemListener);
        }
        this.itemListener = itemListener;
    }

    private List<JCheckBox> getAllCheckboxes() {
        List<JCheckBox> result = new ArrayList<>();
        result.add(osmCheckbox);
        result.add(terrainCheckbox);
        result.addAll(sourceCheckboxes.values());
        return result;
    }
}
