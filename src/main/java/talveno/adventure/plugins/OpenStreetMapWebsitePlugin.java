/*
 * Adds a View menu command that opens the system browser on the OpenStreetMap site. The page is
 * centred on what the map panel currently shows, using the navigation zoom and the centre of the
 * visible bounding box.
 */
package talveno.adventure.plugins;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.osm.Coordinate;

/**
 * Plugin to open the current map location in the OpenStreetMap website.
 */
public class OpenStreetMapWebsitePlugin implements AdventurePlugin {
	@Override
	public void registerPlugin(API api) {
		api.ui().addMenuItem(API.MenuType.VIEW, new JMenuItem(getOpenInOpenStreetMapWebsite(api)));
	}

	private Action getOpenInOpenStreetMapWebsite(final API api) {
		return new AbstractAction("Open in www.openstreetmap.org") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// On platforms without Desktop support, the command does nothing and gives no
				// message.
				if (!Desktop.isDesktopSupported()) {
					return;
				}

				Coordinate centreCoordinate = api.getMapPanel().getBoundingBox().getCentreCoordinate();
				String url = "http://www.openstreetmap.org/#map=" + api.getMapPanel().getNavigationLocation().getZoom() + "/" + centreCoordinate.getLatitude() + "/" + centreCoordinate.getLongitude();
				Desktop desktop = Desktop.getDesktop();
				try {
					desktop.browse(new URI(url));
				} catch (URISyntaxException ex) {
					ex.printStackTrace();
				} catch (IOException e1) {
					api.notifyError(e1);
				}
			}
		};
	}
}
