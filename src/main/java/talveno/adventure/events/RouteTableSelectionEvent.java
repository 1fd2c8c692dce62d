package talveno.adventure.events;

import talveno.adventure.Route;

/**
 * Posted when the selected route in the route table changes (null when none is selected).
 */
public class RouteTableSelectionEvent {

	private Route route;

	/**
	 * Stores the route as given, including null.
	 */
	public RouteTableSelectionEvent(Route route) {
		this.route = route;
	}

	public Route getRoute() {
		return route;
	}

}
