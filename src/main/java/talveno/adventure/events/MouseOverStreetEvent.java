package talveno.adventure.events;

import talveno.osm.Street;

/**
 * Posted when the mouse moves over a street on the map, or away from all streets (null).
 */
public class MouseOverStreetEvent {

	private Street street;

	/**
	 * Stores the street as given, including null.
	 */
	public MouseOverStreetEvent(Street street) {
		this.street = street;
	}

	public Street getStreet() {
		return street;
	}

}
