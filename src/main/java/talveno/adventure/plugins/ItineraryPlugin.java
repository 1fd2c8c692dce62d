/*
 * Shows the selected route's sections in an "Itinerary" tab and keeps that view in step with the
 * adventure. registerPlugin builds the panel and wires a table selection listener that scrolls the
 * map to the picked section's bounding box. It then adds the tab and subscribes to the event bus.
 * The three subscribed handlers each re-read the selected route from the UI and hand it to the
 * panel.
 */
package talveno.adventure.plugins;

import com.google.common.eventbus.Subscribe;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.RouteSection;
import talveno.adventure.events.AdventureChangedEvent;
import talveno.adventure.events.NewAdventureEvent;
import talveno.adventure.events.RouteTableSelectionEvent;

/**
 * Manages the UI for displaying the current route's itinerary.
 */
public class ItineraryPlugin implements AdventurePlugin {

	private RouteItineraryPanel routeItineraryPanel;
	private API api;

	@Override
	public void registerPlugin(API api) {
		routeItineraryPanel = new RouteItineraryPanel();

		JTable routeTable = routeItineraryPanel.getRouteTable();
		routeTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				RouteSection routeSection = routeItineraryPanel.getSelectedRouteSection();
				if (routeSection != null) {
					// A cleared selection yields no section, so the map only moves when a row is
					// actually picked.
					api.map().scrollToBoundingBox(routeSection.boundingBox);
				}
			}
		});

		// The field must be set before registerEventListener, because any delivered event calls
		// updateItinerary, which reads it.
		this.api = api;
		api.ui().addTab("Itinerary", routeItineraryPanel);
		api.events().registerEventListener(this);
	}

	private void updateItinerary() {
		routeItineraryPanel.setRoute(api.ui().getSelectedRoute());
	}

	@Subscribe
	public void handleAdventureChangedEvent(AdventureChangedEvent event) {
		updateItinerary();
	}

	@Subscribe
	public void handleRouteSelectedEvent(RouteTableSelectionEvent event) {
		updateItinerary();
	}

	@Subscribe
	public void handleNewAdventureEvent(NewAdventureEvent event) {
		updateItinerary();
	}
}
