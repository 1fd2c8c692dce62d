package talveno.adventure.events;

import talveno.adventure.ProposedRoute;

/**
 * Posted when the mouse position proposes a new addition to the current route.
 */
public class RouteProposedEvent {

	private ProposedRoute proposedRoute;

	/**
	 * Stores the proposedRoute as given, including null.
	 */
	public RouteProposedEvent(ProposedRoute proposedRoute) {
		this.proposedRoute = proposedRoute;
	}

	public ProposedRoute getProposedRoute() {
		return proposedRoute;
	}

}
