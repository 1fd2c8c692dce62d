/*
 * Reads the text of the /version.txt classpath resource once at registration. From then on it
 * keeps the main window title as "Adventure Plan <version> - <name>", where the name is "New
 * Adventure" until a SaveFileChangedEvent supplies a file.
 */
package talveno.adventure.plugins;

import com.google.common.eventbus.Subscribe;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.events.SaveFileChangedEvent;

/**
 * Sets the title bar of the main Adventure window to reflect the current state of the application.
 * 
 */
public class FrameTitlePlugin implements AdventurePlugin {

	private String softwareVersion;
	private API api;

	@Override
	public void registerPlugin(API api) {
		this.api = api;
		softwareVersion = readSoftwareVersion();
		// The api field must already be set at this point, because setFrameTitle reads it.
		setFrameTitle(null);
		api.events().registerEventListener(this);
	}

	private void setFrameTitle(File saveFile) {
		// The version text is inserted as read, including any trailing newline in the resource.
		String title = "Adventure Plan " + softwareVersion + " - ";
		if (saveFile != null) {
			title += saveFile.getName();
		} else {
			title += "New Adventure";
		}
		api.ui().getTopLevelWindow().setTitle(title);
	}

	private String readSoftwareVersion() {
		InputStream resourceAsStream = getClass().getResourceAsStream("/version.txt");
		String versionText = "";
		// If the resource is missing or cannot be read, the version is an empty string and the
		// title starts "Adventure Plan  - ".
		if (resourceAsStream != null) {
			try (InputStreamReader reader = new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8)) {
				versionText = CharStreams.toString(reader);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("version file not found");
			return versionText;
		}
		return versionText;
	}

	@Subscribe
	public void handleSaveFileChanged(SaveFileChangedEvent event) {
		// A null save file in the event brings back "New Adventure".
		setFrameTitle(event.getSaveFile());
	}
}
