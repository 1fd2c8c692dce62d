/*
 * Adds a toggleable distance scale to the map. A DistanceScalePainter starts enabled or disabled
 * from the saved preference, and a View menu check box switches the painter, stores the choice and
 * repaints the window.
 */
package talveno.adventure.plugins;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;

/**
 * A small line graphic representing a distance in metres
 */

public class DistanceScalePlugin implements AdventurePlugin {
    @Override
    public void registerPlugin(final API api) {
        final DistanceScalePainter distanceScalePainter =
                new DistanceScalePainter(api.getUserPreferencesService().isShowDistanceScale());
        api.map().addMapPanelPainter(distanceScalePainter);
        api.ui().addMenuItem(API.MenuType.VIEW, getViewDistanceScaleAction(distanceScalePainter, api));
    }

    private JMenuItem getViewDistanceScaleAction(final DistanceScalePainter distanceScalePainter, final API api) {
        final JMenuItem result = new JCheckBoxMenuItem("Distance Scale");
        result.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                distanceScalePainter.setEnabled(result.isSelected());
                api.getUserPreferencesService().setShowDistanceScale(result.isSelected());
                api.ui().getTopLevelWindow().repaint();
            }
        });
        // setSelected fires no ActionEvent, so syncing the tick here does not rewrite the
        // preference at startup.
        result.setSelected(distanceScalePainter.isEnabled());
        return result;
    }
}
