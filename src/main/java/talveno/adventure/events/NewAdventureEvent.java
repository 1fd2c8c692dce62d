package talveno.adventure.events;

import talveno.adventure.Adventure;

/**
 * Posted when a new adventure has been started or loaded.
 */
public class NewAdventureEvent {

	private Adventure adventure;

	/**
	 * Stores the adventure as given, including null.
	 */
	public NewAdventureEvent(Adventure adventure) {
		this.adventure = adventure;
	}

	public Adventure getAdventure() {
		return adventure;
	}

}
