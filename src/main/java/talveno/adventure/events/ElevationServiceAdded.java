package talveno.adventure.events;

import talveno.osm.elevation.ElevationService;

/**
 * Posted when an elevation service has been added to the application.
 */
public class ElevationServiceAdded {

	private ElevationService elevationService;

	/**
	 * Stores the elevationService as given, including null.
	 */
	public ElevationServiceAdded(ElevationService elevationService) {
		this.elevationService = elevationService;
	}

	public ElevationService getElevationService() {
		return elevationService;
	}

}
