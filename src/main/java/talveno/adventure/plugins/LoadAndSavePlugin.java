/*
 * Supplies the File menu commands for starting, opening, reopening and saving adventures, plus a
 * View command to refresh map data. Each command delegates to the shared AdventureState and routes
 * failures to api.notifyError. Errors arrive either from a caught exception or through the
 * ErrorHandler passed to loadAdventure. The Reopen submenu is rebuilt from the preferences'
 * recent-file list at registration and whenever a SaveFileChangedEvent arrives. The actions read
 * the api field set in registerPlugin, so they rely on registration having finished before the
 * menu is used.
 */
package talveno.adventure.plugins;

import com.google.common.eventbus.Subscribe;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import talveno.adventure.API;
import talveno.adventure.Adventure;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.UserPreferencesService;
import talveno.adventure.client.SaveFolderTracker;
import talveno.adventure.events.SaveFileChangedEvent;
import talveno.adventure.persistence.AdventureState;

/**
 * Plug-in to handle opening and saving adventures.
 */
public class LoadAndSavePlugin implements AdventurePlugin {


	private UserPreferencesService userPreferencesService;

	private JMenu recentFilesMenu;
	private AdventureState adventureState;
	private API api;

	@Override
	public void registerPlugin(API api) {
		this.userPreferencesService = api.getUserPreferencesService();
		this.adventureState = api.getAdventureState();
		// Kept as a field so updateRecentFilesMenu can empty and refill the same submenu later.
		recentFilesMenu = new JMenu("Reopen");
		recentFilesMenu.setMnemonic('R');
		api.ui().addMenuItem(API.MenuType.FILE, new JMenuItem(getNewAdventureAction()));
		api.ui().addMenuItem(API.MenuType.FILE, recentFilesMenu);
		api.ui().addMenuItem(API.MenuType.FILE, new JMenuItem(getLoadAdventureAction()));
		// Save is added as a ready-made JMenuItem rather than from an Action, because it is built
		// with its own Ctrl+S accelerator.
		api.ui().addMenuItem(API.MenuType.FILE, getSaveAdventureAction());
		api.ui().addMenuItem(API.MenuType.FILE, new JMenuItem(getSaveAdventureAsAction()));
		api.ui().addMenuItem(API.MenuType.VIEW, new JMenuItem(getRefreshTilesAction()));
		updateRecentFilesMenu();

		// With DO_NOTHING_ON_CLOSE, the window's close button no longer disposes or exits the
		// frame by itself.
		api.ui().getTopLevelWindow().setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		this.api = api;
		api.events().registerEventListener(this);

	}

	private Action getNewAdventureAction() {
		return new AbstractAction("New Adventure") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// When the user declines to lose unsaved changes, nothing happens. Otherwise a new
				// adventure starts with the most recently used mobility type.
				if (!adventureState.checkOKToLoseChanges("Starting a new Adventure")){
					return;
				}
				adventureState.startNewAdventure(userPreferencesService.getMostRecentMobilityType());
			}
		};
	}

	private Action getLoadAdventureAction() {
		return new AbstractAction("Open...") {

			@Override
			public void actionPerformed(ActionEvent e) {
				File file = SaveFolderTracker.chooseAdventureFile(api.ui().getTopLevelWindow(), userPreferencesService.getSaveFolder(), "Open");
				// A null file ends the action before preferences or the current adventure are
				// touched.
				if (file == null) {
					return;
				}
				// The chosen folder is remembered before the unsaved-changes check, so it is kept
				// even if the user then backs out.
				userPreferencesService.setSaveFolder(file.getParentFile());

				if (!adventureState.checkOKToLoseChanges("Opening another Adventure")){
					return;
				}

				try {
					// Problems can surface two ways: reported through the error handler, or thrown
					// and caught below. Both end in api.notifyError.
					adventureState.loadAdventure(api.ui().getTopLevelWindow(), file, getErrorHandler());
				} catch (Exception e1) {
					api.notifyError(e1);
				}
			}
		};
	}

	/**
	 * Each call creates a new handler that simply forwards the Throwable to api.notifyError.
	 */
	private AdventureState.ErrorHandler getErrorHandler() {
		return new AdventureState.ErrorHandler() {
			@Override
			public void handleError(Throwable e) {
				api.notifyError(e);
			}
		};
	}

	private JMenuItem getSaveAdventureAction() {
		JMenuItem result = new JMenuItem("Save");
		result.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					Adventure adventure = api.getAdventure();
					// An adventure that has never been saved has no save file, so Save behaves
					// like Save as and prompts for a location.
					if (adventure.getSaveFile() == null) {
						adventureState.saveAdventureAs(adventure, api.ui().getTopLevelWindow());
					} else {
						adventureState.saveAdventure(adventure, adventure.getSaveFile());
					}
				} catch (Exception e1) {
					api.notifyError(e1);
				}
			}
		});
		result.setAccelerator(KeyStroke.getKeyStroke("ctrl S"));
		return result;
	}

	private Action getSaveAdventureAsAction() {
		return new AbstractAction("Save as...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					adventureState.saveAdventureAs(api.getAdventure(), api.ui().getTopLevelWindow());
				} catch (Exception e1) {
					api.notifyError(e1);
				}
			}
		};
	}

	private Action getRefreshTilesAction() {
		return new AbstractAction("Refresh Map Data") {
			@Override
			public void actionPerformed(ActionEvent e) {
				adventureState.refreshTiles(api.getMapPanel().getBoundingBox());
			}
		};
	}

	private void updateRecentFilesMenu(){
		List<File> recentFiles = userPreferencesService.getRecentFiles();
		// The recent-file list is read on the calling thread, while the rebuild is queued onto the
		// Swing event thread. removeAll runs first so entries are not duplicated on each refresh.
		SwingUtilities.invokeLater(() -> {
			recentFilesMenu.removeAll();

			for (final File file : recentFiles) {
				Action openFile = new AbstractAction(file.getAbsolutePath()) {

					@Override
					public void actionPerformed(ActionEvent e) {
						// Reopen entries skip the file chooser and do not update the remembered
						// save folder. They still ask before discarding unsaved changes.
						if (!adventureState.checkOKToLoseChanges("Opening another Adventure")){
							return;
						}
						try {
							adventureState.loadAdventure(api.ui().getTopLevelWindow(), file, getErrorHandler());
						} catch (Exception e1) {
							api.notifyError(e1);
						}
					}
				};
				recentFilesMenu.add(openFile);
			}
		});
	}

	@Subscribe
	public void handleSaveFileChanged(SaveFileChangedEvent event) {
		updateRecentFilesMenu();
	}
}
