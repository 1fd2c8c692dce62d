package talveno.adventure.events;

import talveno.osm.Location;

/**
 * Posted when the mouse moves over a location on the map, or away from it (null).
 */
public class MouseOverLocationEvent {

	private Location location;

	/**
	 * Stores the location as given, including null.
	 */
	public MouseOverLocationEvent(Location location) {
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}

}
