package talveno.adventure.client;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Creates panels in the window's background colour, so nested panels match their parents.
 */
public class JPanelFactory {

    public static JPanel createJPanel(LayoutManager layout) {
        JPanel result = new JPanel(layout);
        result.setBackground(GlobalValues.BACKGROUND_COLOUR);
        return result;
    }
}
