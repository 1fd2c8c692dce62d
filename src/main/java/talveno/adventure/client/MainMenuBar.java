/*
 * Builds a Swing menu bar with one menu for each menu type it is given, keyed in an EnumMap. The
 * constructor creates the menus in bar order, and addMenuItem later appends items to the menu of a
 * given type.
 */
package talveno.adventure.client;

import java.awt.event.KeyEvent;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import talveno.adventure.API;

/**
 * The File, Edit and View menus. Plugins append their items in registration order.
 */
public class MainMenuBar {
    private final JMenuBar menuBar = new JMenuBar();
    private final Map<API.MenuType, JMenu> menus = new EnumMap<>(API.MenuType.class);

    public MainMenuBar() {
        // The order of these calls sets the left-to-right order of the menus on the bar.
        addMenu(API.MenuType.FILE, "File", KeyEvent.VK_F);
        addMenu(API.MenuType.EDIT, "Edit", KeyEvent.VK_E);
        addMenu(API.MenuType.VIEW, "View", KeyEvent.VK_V);
    }

    private void addMenu(API.MenuType menuType, String title, int mnemonic) {
        JMenu menu = new JMenu(title);
        menu.setMnemonic(mnemonic);
        menus.put(menuType, menu);
        menuBar.add(menu);
    }

    public JMenuBar getMenuBar() {
        return menuBar;
    }

    public void addMenuItem(API.MenuType menuType, JMenuItem menuItem) {
        // menuType must be FILE, EDIT or VIEW, the only keys the constructor puts, since get finds
        // no menu for any other type.
        menus.get(menuType).add(menuItem);
    }
}
