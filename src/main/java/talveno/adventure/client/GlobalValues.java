package talveno.adventure.client;

import java.awt.Color;

/**
 * Values shared by the main window's panels.
 */
final class GlobalValues {
    public static final Color BACKGROUND_COLOUR = Color.WHITE;

    private GlobalValues() {
    }
}
