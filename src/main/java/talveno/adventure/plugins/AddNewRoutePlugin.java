/*
 * Adds new Routes to the adventure from two entry points: a route-table action and a left click on
 * the map panel. When the street map has no tiles, both paths first request a tile at the map
 * centre and add the route only from that request's success callback. Otherwise the route is added
 * directly. The name comes from getNewRouteName, which returns "New Route" while the prompt flag
 * is false.
 */
package talveno.adventure.plugins;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.osm.mappanel.MapPanelMouseAdapter;

/**
 * Has a few options for adding new Routes via clicking the map or the route table action
 */

public class AddNewRoutePlugin implements AdventurePlugin {
    /**
     * While false, getNewRouteName never shows the dialog and never returns null, so the callers'
     * null checks only matter if this is switched on.
     */
    private static final boolean PROMPT_FOR_ROUTE_NAME = false;

    /**
     * Set by registerPlugin and read by promptForNewRouteName and getNoInternetCallback, which
     * take no API parameter, so those must not run before registration.
     */
    private API api;

    @Override
    public void registerPlugin(final API api) {
        this.api = api;
        api.ui().addRouteTableAction(getAddNewRouteAction(api));
        api.getMapPanel().addMapPanelMouseListener(getStartNewRouteMouseListener(api));
    }

    private Action getAddNewRouteAction(final API api) {
        return new AbstractAction("Add new Route",
                new ImageIcon(getClass().getResource("/images/icons_plus.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A null name means the prompt was cancelled, and nothing is added.
                String routeName = getNewRouteName();
                if (routeName == null)
                    return;

                if (api.getAdventure().getStreetMap().isEmpty())
                    addFirstTileToMap(api, routeName);
                else
                    api.getAdventure().addNewRoute(routeName);
            }
        };
    }

    private MapPanelMouseAdapter getStartNewRouteMouseListener(final API api) {
        return new MapPanelMouseAdapter() {
            @Override
            public void mouseClicked(double lat, double lng, MouseEvent mouseEvent) {
                // Only the primary button acts on a click.
                if (mouseEvent.getButton() != MouseEvent.BUTTON1)
                    return;

                // If clicking when there are no map tiles, add the first tile instead
                if (api.getAdventure().getStreetMap().isEmpty()) {
                    String routeName = getNewRouteName();
                    if (routeName != null)
                        addFirstTileToMap(api, routeName);
                    return;
                }

                // Else, it doesn't make sense to add a brand-new Route in editing mode
                if (!api.getAdventure().getStreetMap().isEmpty() && !api.getAdventureSource().isInEditMode()) {
                    String routeName = getNewRouteName();
                    if (routeName != null)
                        api.getAdventure().addNewRoute(routeName);
                }
            }
        };
    }

    private String getNewRouteName() {
        if (PROMPT_FOR_ROUTE_NAME)
            return promptForNewRouteName();
        else
            return "New Route";
    }

    private String promptForNewRouteName() {
        return JOptionPane.showInputDialog(
                api.ui().getTopLevelWindow(), "Enter a name for the new Route", "New Route");
    }

    private void addFirstTileToMap(final API api, final String routeName) {
        Runnable onSuccess = new Runnable() {
            @Override
            public void run() {
                // Adds the route only if the adventure still has none when the success callback
                // runs, so a success after a route already exists adds nothing.
                if (api.getAdventure().getRoutes().isEmpty())
                    api.getAdventure().addNewRoute(routeName);
            }
        };
        // Passes the top-level window, the current map centre, the route-adding success callback
        // and the no-internet error callback.
        api.getAdventureState().addNewTile(
                                    api.ui().getTopLevelWindow(),
                                    api.getMapPanel().getCentreCoordinate(),
                                    onSuccess,
                                    getNoInternetCallback());
    }

    private Runnable getNoInternetCallback() {
        return new Runnable() {
            @Override
            public void run() {
                api.notifyError(
                        new RuntimeException("Map Data could not be downloaded. Check your internet connection"));
            }
        };
    }
}
