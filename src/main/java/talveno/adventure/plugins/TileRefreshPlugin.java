/*
 * Adds two View menu items: one refreshes the map tiles on screen, the other is a checkbox that
 * switches a painter showing map tile info on and off. The painter is registered with the map
 * straight away and only its enabled flag follows the checkbox, with a repaint after each toggle
 * so the change shows at once.
 */
package talveno.adventure.plugins;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;

public class TileRefreshPlugin implements AdventurePlugin {

    @Override
    public void registerPlugin(API api) {
        api.ui().addMenuItem(API.MenuType.VIEW, new JMenuItem(getRefreshMapAction(api)));

        addTileDatePainter(api);
    }

    private void addTileDatePainter(API api) {
        TileDatePainter tileDatePainter = new TileDatePainter(api.getAdventureSource(), api.storage().getFileOsmTileCache());
        JMenuItem menuItem = new JCheckBoxMenuItem("Map tile info");
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                tileDatePainter.setEnabled(menuItem.isSelected());
                api.ui().repaint();
            }
        });
        api.ui().addMenuItem(API.MenuType.VIEW, menuItem);
        api.map().addMapPanelPainter(tileDatePainter);
    }

    private Action getRefreshMapAction(API api) {
        return new AbstractAction("Refresh Maps on screen") {
            @Override
            public void actionPerformed(ActionEvent e) {
                api.getMapPanel().refreshMaps();
            }
        };
    }

}
