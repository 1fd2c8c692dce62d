/*
 * Shows the freight trains reported by a FreightTrainAlerter in three places: as coordinate-list
 * rows, as train images on the map, and in a "Freight Trains" tab. The tab's fields switch the
 * alerter on or off and set its update interval. Both settings come from user preferences at
 * registration (defaults false and 120 seconds) and are written back when Update is pressed. On
 * each train update the listener moves to the Swing event thread, replaces the coordinate-list
 * rows with the latest list and stamps the last-update label. The map painter reads the same
 * latest list on every repaint.
 */
package talveno.adventure.plugins;

import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.CoordinateListService;
import talveno.adventure.GuiUtils;
import talveno.adventure.client.ConfigPanel;
import talveno.adventure.transport.FreightTrainAlerter;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;

/**
 * Displays information about freight trains that are currently active.
 * 
 */
public class FreightTrainAlarmPlugin implements AdventurePlugin {

	/**
	 * These preference keys are read at registration and written by the Update button, so the same
	 * keys must be used in both places.
	 */
	private static final String KEY_ENABLED = "FreightTrainAlarm_Enabled";
	private static final String KEY_UPDATE_INTERVAL = "FreightTrainAlarm_UpdateInterval";

	private FreightTrainAlerter freightTrainAlerter;
	private DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("HH:mm");
	private Collection<String> columnNames = Arrays.asList("Heading", "Origin", "Destination", "Time", "Speed");
	/**
	 * Loaded on first use and then shared by every instance, because the field is static.
	 */
	private static BufferedImage TRAIN_IMAGE;
	private JLabel lastUpdateLabel;

	@Override
	public void registerPlugin(final API api) {
		Preferences pref = api.getUserPreferencesService().getPreferences();
		boolean enabled = pref.getBoolean(KEY_ENABLED, false);
		int updateInterval = pref.getInt(KEY_UPDATE_INTERVAL, 120);
		freightTrainAlerter = new FreightTrainAlerter(enabled, updateInterval);
		freightTrainAlerter.addTrainListener(getTrainListener(api));
		// Building the tab here creates lastUpdateLabel before waitForTrains is called; the train
		// listener writes to that label.
		api.ui().addTab("Freight Trains", getTabPanel(api, freightTrainAlerter));
		freightTrainAlerter.waitForTrains();
		api.map().addMapPanelPainter(getFreightTrainPainter());
	}

	private FreightTrainAlerter.TrainListener getTrainListener(final API api) {
		return new FreightTrainAlerter.TrainListener() {
			@Override
			public void trainsUpdated() {
				// The coordinate list and label are changed on the Swing event thread, whatever
				// thread reports the update.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						List<FreightTrainAlerter.Train> trainList = freightTrainAlerter.getLatestTrainList();
						// Clearing first stops rows from the previous update from piling up. The
						// column names are set again on each clear.
						api.coordinateList().clear(columnNames);
						for (FreightTrainAlerter.Train train : trainList) {
							// A train that is coming is coloured HIGH and any other train LOW.
							// Each row's label is empty.
							CoordinateListService.DisplayedCoordinate displayedCoordinate = new CoordinateListService.DisplayedCoordinate(
									train.getLocation(), "", 0.0,
									train.isComing() ? CoordinateListService.CoordinateColour.HIGH
											: CoordinateListService.CoordinateColour.LOW);
							api.coordinateList().addRow(displayedCoordinate, "", train.getOperator(),
									train.getDirection(), train.getCommenceRegion(), train.getFinishRegion(),
									formatDate(train.getTime()), train.getSpeed() + " km/h");
						}
						// The HH:mm pattern shows a time such as 14:05, with no date.
						lastUpdateLabel.setText("Last updated: " + formatDate(LocalDateTime.now()));
					}

				});
			}

		};
	}

	private String formatDate(LocalDateTime date) {
		return dateFormat.format(date);
	}

	private MapPanelPainter getFreightTrainPainter() {
		return new MapPanelPainter() {

			@Override
			public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
				// The train image is drawn at each train's location from the alerter's current
				// list on every repaint, independently of the coordinate list.
				for (FreightTrainAlerter.Train train : freightTrainAlerter.getLatestTrainList()) {
					mapPanel.drawImage(g2, getTrainImage(), train.getLocation());
				}
			}

		};
	}

	private JComponent getTabPanel(final API api, final FreightTrainAlerter freightTrainAlerter) {
		JPanel result = new JPanel(new MigLayout());
		String update_interval_in_seconds = "Update Interval in Seconds";
		String enabledField = "Enabled";
		final ConfigPanel configPanel = new ConfigPanel(enabledField, update_interval_in_seconds);
		configPanel.setOpaque(false);
		// ConfigPanel holds only text, so the enabled flag is shown as "1" or "0".
		configPanel.setFieldValue(enabledField, freightTrainAlerter.isEnabled() ? "1" : "0");
		configPanel.setFieldValue(update_interval_in_seconds,
				Integer.toString(freightTrainAlerter.getUpdateIntervalSeconds()));
		result.add(configPanel, "wrap");
		lastUpdateLabel = new JLabel();
		result.add(lastUpdateLabel, "wrap");
		JButton button = new JButton(new AbstractAction("Update") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Only "1", after trimming, counts as enabled; any other text turns the alerter
				// off.
				boolean enabled = configPanel.getFieldValue(enabledField).trim().equals("1");
				// Text that is not a number makes parseInt throw here, before the alerter or the
				// preferences are changed.
				int updateInterval = Integer.parseInt(configPanel.getFieldValue(update_interval_in_seconds).trim());
				freightTrainAlerter.setEnabled(enabled);
				freightTrainAlerter.setUpdateIntervalSeconds(updateInterval);
				Preferences pref = api.getUserPreferencesService().getPreferences();
				// Saved so that the next registration starts the alerter with these values.
				pref.putBoolean(KEY_ENABLED, enabled);
				pref.putInt(KEY_UPDATE_INTERVAL, updateInterval);
			}

		});
		result.add(button);
		return result;
	}

	private static BufferedImage getTrainImage() {
		// The image is loaded on the first paint and reused after that.
		if (TRAIN_IMAGE == null) {
			TRAIN_IMAGE = GuiUtils.getImage("/images/train.png");
		}
		return TRAIN_IMAGE;
	}

}
