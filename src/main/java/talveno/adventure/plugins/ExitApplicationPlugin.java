/*
 * Closes the application from either a File menu item or the window's close button. Both paths go
 * through one check that asks whether unsaved changes may be lost.
 */
package talveno.adventure.plugins;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.events.ApplicationShutdownEvent;

public class ExitApplicationPlugin implements AdventurePlugin {

	@Override
	public void registerPlugin(final API api) {
		// add menu item
		api.ui().addMenuItem(API.MenuType.FILE, new JMenuItem(getExitProgramAction(api)));
		// intercept normal close button
		api.ui().getTopLevelWindow().addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exitProgram(api);
			}
		});
	}

	private Action getExitProgramAction(final API api) {
		return new AbstractAction("Exit Application") {
			@Override
			public void actionPerformed(ActionEvent e) {
				exitProgram(api);
			}
		};
	}

	private void exitProgram(API api) {
		// If the user refuses to lose changes, nothing happens and the window stays open.
		// Otherwise the window is disposed before the ApplicationShutdownEvent is posted.
		if (api.getAdventureState().checkOKToLoseChanges("Exiting now")) {
			api.ui().getTopLevelWindow().dispose();
			api.events().postEvent(new ApplicationShutdownEvent());
		}
	}

}
