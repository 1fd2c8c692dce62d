/*
 * Turns mouse activity on the map panel into route previews and route edits. A hover builds a
 * ProposedRoute: in edit mode it comes from the current route's walk compiler with the Ctrl/Shift
 * state, otherwise it holds only the nearest street. The hover hands that route to the painter,
 * posts street and route events, then repaints. A left click on a point outside a non-empty street
 * map asks for a new tile; otherwise, in edit mode, it extends the current walk. Leaving the panel
 * disables the painter and entering enables it again.
 */
package talveno.adventure.plugins;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import talveno.adventure.API;
import talveno.adventure.AdventureSource;
import talveno.adventure.ProposedRoute;
import talveno.adventure.Route;
import talveno.adventure.WalkCompiler;
import talveno.adventure.events.MouseOverStreetEvent;
import talveno.adventure.events.RouteProposedEvent;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelMouseListener;

class WalkCompilerMouseHandler implements MapPanelMouseListener {
    private ProposedRoutePainter proposedRoutePainter;
    private MapPanel mapPanel;
    private AdventureSource adventureSource;
    private API api;

    public WalkCompilerMouseHandler(API api, ProposedRoutePainter proposedRoutePainter) {
        this.api = api;
        adventureSource = api.getAdventureSource();
        this.proposedRoutePainter = proposedRoutePainter;
        mapPanel = api.getMapPanel();

        // This plain AWT listener is registered in the constructor, so the preview is hidden while
        // the pointer is outside the panel.
        mapPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                proposedRoutePainter.setEnabled(false);
                api.events().postEvent(new MouseOverStreetEvent(null));
                mapPanel.repaint();
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                proposedRoutePainter.setEnabled(true);
                mapPanel.repaint();
            }
        });

    }
    @Override
    public void mouseMoved(double lat, double lng, MouseEvent mouseEvent) {
        // With no current route there is nothing to preview, but a null-street event is still
        // posted so listeners learn that no street is under the pointer.
        if (adventureSource.getCurrentRoute() == null) {
            api.events().postEvent(new MouseOverStreetEvent(null));
            return; // No current route to draw it on
        }
        WalkCompiler walkCompiler = adventureSource.getCurrentRoute().getWalkCompiler();
        ProposedRoute proposedRoute;
        // Outside edit mode only the nearest street, chosen with the compiler's waterway filter,
        // is wrapped; the other route parts stay null.
        if (!adventureSource.isInEditMode()) {
            // Just indicate which street you would highlight
            Street nearestStreet = adventureSource.getAdventure().getStreetMap().nearestStreet(new CoordinateImpl(lat, lng), walkCompiler.getWaterwayFilter());
            proposedRoute = new ProposedRoute(null, nearestStreet, null, null);
        } else {
            // The Ctrl and Shift states are passed on because mouseClicked uses the same keys to
            // pick freehand or partial-street input.
            proposedRoute = walkCompiler.getProposedRoute(lat, lng, mouseEvent.isControlDown(), mouseEvent.isShiftDown());
        }
        // Events and painter state are updated before the repaint, so the next paint shows the new
        // proposal.
        api.events().postEvent(new MouseOverStreetEvent(proposedRoute.getHighlightedStreet()));
        proposedRoutePainter.setProposedRoute(proposedRoute);
        api.events().postEvent(new RouteProposedEvent(proposedRoute));
        mapPanel.repaint();
    }

    @Override
    public void mousePressed(double lat, double lng, MouseEvent mouseEvent) {

    }

    @Override
    public void mouseClicked(double lat, double lng, MouseEvent mouseEvent) {
        if (mouseEvent.getButton() != MouseEvent.BUTTON1)
            return;

        // Loading a tile takes precedence: a click outside the loaded map is consumed even without
        // a route or outside edit mode.
        if (checkAddToMap(new CoordinateImpl(lat,lng)))
            return;

        Route currentRoute = adventureSource.getCurrentRoute();
        if (currentRoute == null || !adventureSource.isInEditMode())
            return;

        Coordinate coordinateClicked = new CoordinateImpl(lat, lng);
        // This check is repeated because checkAddToMap returns false for an empty street map, so
        // the click can still fall outside it.
        if (!adventureSource.getAdventure().getStreetMap().containsCoordinate(coordinateClicked))
            return; //mouse out of range

        MouseInput mouseInput = new MouseInput(mouseEvent.isControlDown(), mouseEvent.isShiftDown(), null, new CoordinateImpl(lat, lng));
        mouseClicked(mouseInput, mapPanel);
    }

    private boolean checkAddToMap(Coordinate coordinate) {
        if (api.getAdventure().getStreetMap().isEmpty())
            return false;

        if (!api.getAdventure().getStreetMap().containsCoordinate(coordinate)) {
            // The selected route's compiler is captured now. After the tile is added, onSuccess
            // copies transient values into whatever compiler the selected route then has, but only
            // while no walk exists yet. It also re-adds the first freehand location to the graph.
            WalkCompiler oldCompiler = api.ui().getSelectedRoute() == null? null: api.ui().getSelectedRoute().getWalkCompiler();
            Runnable onSuccess = () -> {
                if (oldCompiler != null && oldCompiler.getWalk() == null) {
                    api.ui().getSelectedRoute().getWalkCompiler().copyTransientValues(oldCompiler);
                    if (oldCompiler.getFirstFreehandLocation() != null)
                        api.getAdventure().getOsmGraph().addVertex(oldCompiler.getFirstFreehandLocation());
                }
            };

            // The method returns true at once; the download result arrives later through onSuccess
            // or the no-internet callback.
            api.getAdventureState().addNewTile(api.ui().getTopLevelWindow(), coordinate, onSuccess, getNoInternetCallback());
            return true;
        }
        return false;
    }

    private void mouseClicked(MouseInput mouseInput, MapPanel mapPanel) {
        Coordinate coordinateClicked = mouseInput.mousePosition;

        WalkCompiler walkCompiler = adventureSource.getCurrentRoute().getWalkCompiler();
        // Ctrl, or a compiler already in freehand mode, adds a raw coordinate and Shift adds a
        // partial street. A plain click sets the nearest street as the start when there is neither
        // a walk nor a first street; otherwise it continues the walk to the click.
        if (mouseInput.ctrlDown || walkCompiler.isFreehand()) {
            walkCompiler.addFreehandCoordinate(mapPanel, coordinateClicked);
        } else if (mouseInput.shiftDown) {
            walkCompiler.addPartialStreet(coordinateClicked);
        } else {
            if (walkCompiler.getWalk() == null && walkCompiler.getFirstStreet() == null) {
                Street street = adventureSource.getAdventure().getStreetMap().nearestStreet(coordinateClicked, walkCompiler.getWaterwayFilter());
                walkCompiler.setFirstStreet(street);
            } else {
                walkCompiler.continueWalk(mouseInput.mousePosition);
            }
        }
    }

    private Runnable getNoInternetCallback() {
        return () -> api.notifyError(new RuntimeException("Map Data could not be downloaded. Check your internet connection or try again"));
    }


    private static class MouseInput {
        public boolean ctrlDown;
        public boolean shiftDown;
        public Location nearestLocation;
        public Coordinate mousePosition;

        public MouseInput(boolean ctrlDown, boolean shiftDown, Location nearestLocation, Coordinate mousePosition) {
            this.ctrlDown = ctrlDown;
            this.shiftDown = shiftDown;
            this.nearestLocation = nearestLocation;
            this.mousePosition = mousePosition;
        }
    }

}
