/*
 * Adds route-editing tools to the map: painters for the routes and for a proposed route, a
 * WalkCompilerMouseHandler on the map panel that is given the proposed-route painter, a
 * Quickest/Quietest overlay, an "Include Waterways" Edit menu item and a "Split street" map
 * action. Event-bus handlers keep these in step. Route selection and adventure changes clear the
 * highlight and the proposal, mouse-over sets the highlighted street, and a new adventure writes
 * its algorithm and waterways settings back into the controls. The handlers use fields that are
 * set in registerPlugin.
 */
package talveno.adventure.plugins;

import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import talveno.adventure.API;
import talveno.adventure.Adventure;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.AlgorithmType;
import talveno.adventure.StreetMap;
import talveno.adventure.events.AdventureChangedEvent;
import talveno.adventure.events.MouseOverStreetEvent;
import talveno.adventure.events.NewAdventureEvent;
import talveno.adventure.events.RouteTableSelectionEvent;
import talveno.osm.Coordinate;
import talveno.osm.Location;
import talveno.osm.Street;

public class RouteCompositionPlugin implements AdventurePlugin {

	private static final int Y_POSITION = 220;
	/**
	 * The largest distance, as measured by Location.distance, allowed between a right-click and
	 * the nearest street location for a split to happen.
	 */
	private static final double MAXIMUM_DISTANCE = 20;
	private RoutesPainter routesPainter;
	private ProposedRoutePainter proposedRoutePainter;

	private JRadioButton quickest;
	private JRadioButton quietest;
	/**
	 * The three controls are kept as fields so that handleNewAdventure can set them to match a
	 * newly loaded adventure.
	 */
	private JCheckBoxMenuItem includeWaterwaysCheckbox;

	@Override
	public void registerPlugin(final API api) {
		this.routesPainter = new RoutesPainter(api.getAdventureSource());
		api.map().addMapPanelPainter(this.routesPainter);
		api.events().registerEventListener(this);
		api.ui().addMenuItem(API.MenuType.EDIT, getToggleWaterwaysMenuitem(api));
		this.proposedRoutePainter = new ProposedRoutePainter();
		api.map().addMapPanelPainter(this.proposedRoutePainter);
		// The proposed-route painter must already exist at this point because the mouse handler is
		// given it directly.
		final WalkCompilerMouseHandler walkCompilerMouseHandler = new WalkCompilerMouseHandler(api, proposedRoutePainter);
		api.getMapPanel().addMapPanelMouseListener(walkCompilerMouseHandler);
		api.map().addMapOverlay(getAlgorithmChoicePanel(api), Y_POSITION, 50, 115);
		api.map().addMapAction(getSplitStreetAction(api));
	}

	private Action getSplitStreetAction(final API api) {
		return new AbstractAction("Split street") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final StreetMap streetMap = api.getAdventure().getStreetMap();
				final Coordinate clickedCoordinate = api.getMapPanel().getPopupMenuTriggerCoordinate();
				final Location clickedLocation = streetMap.nearestStreetLocation(clickedCoordinate);
				// The click is snapped to the nearest street location. Clicks farther than
				// MAXIMUM_DISTANCE from any street do nothing.
				if (clickedLocation.distance(clickedCoordinate) < MAXIMUM_DISTANCE) {
					final Street street = streetMap.nearestStreet(clickedLocation);
					if (!street.getAllLocations().contains(clickedLocation)) {
						System.out.println("Street does not contain clicked Location");
						return;
					}
					// A split only happens at an interior location of the street; clicks that land
					// on its start or end are ignored.
					if (street.getStart().equals(clickedLocation) || street.getEnd().equals(clickedLocation)) {
						return;
					}
					streetMap.splitStreet(street, clickedLocation);
				}
			}
		};
	}

	private JMenuItem getToggleWaterwaysMenuitem(final API api) {
		includeWaterwaysCheckbox = new JCheckBoxMenuItem("Include Waterways");
		includeWaterwaysCheckbox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final Adventure adventure = api.getAdventure();
				// When no adventure is loaded, the toggle only changes the checkbox itself.
				if (adventure != null)
					adventure.setIncludeWaterways(includeWaterwaysCheckbox.isSelected());
			}
		});
		return includeWaterwaysCheckbox;
	}

	private JPanel getAlgorithmChoicePanel(final API api) {
		final JPanel result = new JPanel(new GridLayout(2, 1));
		result.setBackground(Color.WHITE);
		quickest = new JRadioButton("Quickest", true);
		quickest.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				api.getAdventure().setAlgorithmStrategy(AlgorithmType.QUICKEST);
			}
		});
		quietest = new JRadioButton("Quietest");
		quietest.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				api.getAdventure().setAlgorithmStrategy(AlgorithmType.QUIETEST);
			}
		});
		// The ButtonGroup makes the two choices exclusive, and Quickest starts selected. The
		// listeners fire only on user clicks, because setSelected does not fire actionPerformed.
		// Syncing the buttons in handleNewAdventure therefore does not write back to the
		// adventure.
		final ButtonGroup group = new ButtonGroup();
		group.add(quickest);
		group.add(quietest);
		result.add(quickest);
		result.add(quietest);
		return result;
	}

	@Subscribe
	public void handleRouteSelected(final RouteTableSelectionEvent event) {
		this.routesPainter.setHighlightedStreet(null);
		this.proposedRoutePainter.clear();
	}

	@Subscribe
	public void handleAdventureChanged(final AdventureChangedEvent event) {
		this.routesPainter.setHighlightedStreet(null);
		this.proposedRoutePainter.clear();

	}

	@Subscribe
	public void handleMouseOverStreet(final MouseOverStreetEvent event) {
		this.routesPainter.setHighlightedStreet(event.getStreet());
	}

	@Subscribe
	public void handleNewAdventure(final NewAdventureEvent event) {
		// Any algorithm other than QUICKEST is shown as Quietest.
		if (event.getAdventure().getAlgorithm() == AlgorithmType.QUICKEST) {
			quickest.setSelected(true);
		} else {
			quietest.setSelected(true);
		}
		includeWaterwaysCheckbox.setSelected(event.getAdventure().isIncludeWaterways());
	}
}
