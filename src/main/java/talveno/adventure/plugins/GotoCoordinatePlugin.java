/*
 * Adds two commands. A map popup action copies the clicked coordinate to the clipboard. A Ctrl+G
 * View menu item asks for "latitude, longitude", scrolls the map there and marks the spot. The
 * marked coordinate is kept in a field that a map painter reads on every repaint to draw a circle
 * around it, and it stays until another coordinate is entered.
 */
package talveno.adventure.plugins;

import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;

public class GotoCoordinatePlugin implements AdventurePlugin {

	private static final int CIRCLE_WIDTH = 20;
	private Coordinate displayedLocation;


	@Override
	public void registerPlugin(final API api) {
		api.map().addMapAction(new AbstractAction("Copy coordinates to clipboard") {

			@Override
			public void actionPerformed(ActionEvent e) {
				Coordinate clickedLocation = api.getMapPanel().getPopupMenuTriggerCoordinate();
				// Locale.ROOT keeps a dot as the decimal separator, so the comma only separates
				// the two numbers. %f gives six decimals, for example "-34.430000,151.230000",
				// which the Goto dialog accepts back.
				String coordinateString = String.format(Locale.ROOT, "%f,%f", clickedLocation.getLatitude(),
						clickedLocation.getLongitude());
				StringSelection stringSelection = new StringSelection(coordinateString);
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(stringSelection, null);
			}

		});
		JMenuItem menuItem = new JMenuItem(new AbstractAction("Goto Coordinate..") {
			@Override
			public void actionPerformed(ActionEvent e) {
				String previousInput = "";
				// The dialog repeats until the input is valid or is cancelled.
				while (true) {
					String coordinateString = (String) JOptionPane.showInputDialog(api.ui().getTopLevelWindow(),
							"Enter coordinates in format latitude, longitude", "Go to Geographical Coordinate",
							JOptionPane.QUESTION_MESSAGE, null, null, previousInput);

					// The last text entered is offered again as the default, so the user can
					// correct a typo.
					previousInput = coordinateString;

					if (coordinateString == null) {
						return;
					}
					// Exactly two comma-separated parts are needed. Double.parseDouble ignores
					// surrounding spaces, so both "-34.43,151.23" and "-34.43, 151.23" work.
					String[] coordinateStrings = coordinateString.split(",");
					Coordinate targetCoordinate = null;
					if (coordinateStrings.length == 2) {
						try {
							// Any parse failure leaves targetCoordinate null, which leads to the
							// format message and another prompt.
							double latitude = Double.parseDouble(coordinateStrings[0]);
							double longitude = Double.parseDouble(coordinateStrings[1]);
							targetCoordinate = new CoordinateImpl(latitude, longitude);
						} catch (Exception e2) {
							// ignore
						}
					}
					if (targetCoordinate != null) {
						GeoRectangle area = GeoRectangle.getBoundingBoxFromCentre(targetCoordinate.getLatitude(),
								targetCoordinate.getLongitude(), 2000);
						api.map().scrollToBoundingBox(area);
						displayedLocation = targetCoordinate;
						// The repaint makes the painter draw the circle at the new location.
						api.ui().repaint();
						return;
					}
					JOptionPane.showMessageDialog(api.ui().getTopLevelWindow(),
							"Coordinate must be entered in correct format e.g. \"-34.43,151.23\"");
				}
			}

		});
		menuItem.setAccelerator(KeyStroke.getKeyStroke("ctrl G"));
		api.ui().addMenuItem(API.MenuType.VIEW, menuItem);

		api.map().addMapPanelPainter(new MapPanelPainter() {

			@Override
			public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
				if (displayedLocation != null) {
					Point point = mapPanel.getPixelPoint(displayedLocation);
					// The top-left corner is moved back by half the width so the circle is centred
					// on the point; a point at pixel (100,50), for example, gives a 20x20 box
					// starting at (90,40).
					g2.drawOval(point.getX() - CIRCLE_WIDTH / 2, point.getY() - CIRCLE_WIDTH / 2, CIRCLE_WIDTH,
							CIRCLE_WIDTH);
				}

			}

		});
	}

}
