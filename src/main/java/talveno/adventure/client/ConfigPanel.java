package talveno.adventure.client;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * A form of named text fields, one row each: the name, then the field. Values are plain text.
 */
public class ConfigPanel extends JPanel {
    private final Map<String, JTextField> fields = new LinkedHashMap<>();

    public ConfigPanel(String... fieldNames) {
        setLayout(new MigLayout());
        for (String fieldName : fieldNames) {
            JTextField field = new JTextField(10);
            fields.put(fieldName, field);
            this.add(new JLabel(fieldName));
            this.add(field, "wrap");
        }
    }

    public void setFieldValue(String fieldName, String value) {
        getField(fieldName).setText(value);
    }

    /**
     * The field's text, "" when it is empty.
     */
    public String getFieldValue(String fieldName) {
        return getField(fieldName).getText();
    }

    private JTextField getField(String fieldName) {
        JTextField field = fields.get(fieldName);
        if (field == null) {
            throw new IllegalArgumentException("No field named " + fieldName);
        }
        return field;
    }
}
