package talveno.adventure.events;

import java.io.File;

/**
 * Posted when the adventure's save file changes (null for a new, unsaved adventure).
 */
public class SaveFileChangedEvent {

	private File saveFile;

	/**
	 * Stores the saveFile as given, including null.
	 */
	public SaveFileChangedEvent(File saveFile) {
		this.saveFile = saveFile;
	}

	public File getSaveFile() {
		return saveFile;
	}

}
