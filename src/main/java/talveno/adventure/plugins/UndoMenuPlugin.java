/*
 * Provides an Edit menu Undo item, bound to Ctrl+Z, that undoes the last change to the selected
 * route's walk. The plugin registers itself for event bus events, and each adventure change or
 * route table selection rereads the selected route's current undo description. That text decides
 * the item's label and whether it is enabled, and the Swing update is posted to the event dispatch
 * thread. The item starts disabled until the first event arrives.
 */
package talveno.adventure.plugins;

import com.google.common.eventbus.Subscribe;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.WalkCompiler;
import talveno.adventure.events.AdventureChangedEvent;
import talveno.adventure.events.RouteTableSelectionEvent;

public class UndoMenuPlugin implements AdventurePlugin {

    private API api;
    private JMenuItem undoMenuItem;

    @Override
    public void registerPlugin(API api) {
        this.api = api;
        undoMenuItem = getUndoAction(api);
        api.ui().addMenuItem(API.MenuType.EDIT, undoMenuItem);
        api.events().registerEventListener(this);
    }

    private JMenuItem getUndoAction(API api) {
        JMenuItem undoMenuItem = new JMenuItem("Undo");
        undoMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Does nothing when no route is selected.
                if (api.ui().getSelectedRoute() == null) return;
                api.ui().getSelectedRoute().getWalkCompiler().undo();
            }
        });
        undoMenuItem.setAccelerator(KeyStroke.getKeyStroke("ctrl Z"));
        undoMenuItem.setEnabled(false);
        return undoMenuItem;
    }

    @Subscribe
    public void handleAdventureChangedEvent(AdventureChangedEvent event) {
        updateUndoMenuItem();
    }

    private void updateUndoMenuItem() {
        String undoDescription = null;
        if (api.ui().getSelectedRoute() != null) {
            WalkCompiler walkCompiler = api.ui().getSelectedRoute().getWalkCompiler();
            // A route with no walk compiler is treated as having nothing to undo.
            undoDescription = walkCompiler != null ? walkCompiler.getCurrentUndoDescription() : null;
        }
        // Lambdas can only capture effectively final locals, hence this copy.
        String finalUndoDescription = undoDescription;
        // The description is read on the event's thread, but the menu item is changed only on the
        // Swing event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            if (finalUndoDescription == null) {
                undoMenuItem.setText("Undo");
                undoMenuItem.setEnabled(false);
            } else {
                undoMenuItem.setText("Undo " + finalUndoDescription);
                undoMenuItem.setEnabled(true);
            }
        });
    }

    @Subscribe
    public void handleRouteSelectedEvent(RouteTableSelectionEvent event) {
        updateUndoMenuItem();
    }
}
