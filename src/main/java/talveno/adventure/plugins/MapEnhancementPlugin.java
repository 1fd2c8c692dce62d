/*
 * Registers a points-of-interest painter and a fire-trail painter on the map, both reading from
 * the adventure source. A checked View menu item switches both painters on or off together.
 */
package talveno.adventure.plugins;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;

/**
 * Adds points of interest and fire trails to the map, switchable from the View menu.
 */
public class MapEnhancementPlugin implements AdventurePlugin {

	@Override
	public void registerPlugin(API api) {
		PointsOfInterestPainter pointsOfInterestPainter = new PointsOfInterestPainter(api.getAdventureSource());
		api.map().addMapPanelPainter(pointsOfInterestPainter);
		FireTrailPainter fireTrailPainter = new FireTrailPainter(api.getAdventureSource());
		api.map().addMapPanelPainter(fireTrailPainter);

		final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem("Map Enhancements");
		menuItem.setSelected(true);
		// A ChangeListener on a button fires for arm, press and rollover changes as well as
		// toggles. Each time, both painters take the item's current checked state and the UI
		// repaints so the map reflects it.
		menuItem.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				pointsOfInterestPainter.setEnabled(menuItem.isSelected());
				fireTrailPainter.setEnabled(menuItem.isSelected());
				api.ui().repaint();
			}
		});
		api.ui().addMenuItem(API.MenuType.VIEW, menuItem);
	}
}
