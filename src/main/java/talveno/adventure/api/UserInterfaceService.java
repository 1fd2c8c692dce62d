/*
 * Gives callers one entry point into the main window: it adds tabs, menu items, actions and a
 * left-hand panel, reads the selected route, the route table and the moused-over route position,
 * and requests repaints and error notices. Every method except the rectangular-selection pair
 * forwards to the Main instance given at construction. The only state it keeps itself is the
 * registered rectangular selection, whose current rectangle is read on each request.
 */
package talveno.adventure.api;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;

import talveno.adventure.API;
import talveno.adventure.Main;
import talveno.adventure.RectangularSelection;
import talveno.adventure.Route;
import talveno.adventure.client.RoutePosition;
import talveno.adventure.client.RouteTable;
import talveno.osm.GeoRectangle;

public class UserInterfaceService {
    private Main main;
    private RectangularSelection rectangularSelection;

    public UserInterfaceService(Main main) {
        this.main = main;
    }

    public void setLeftPanel(JComponent component) {
        main.setLeftPanel(component);
    }

    public void addRouteTableAction(Action routeAction) {
        // Route actions go into the header of the route table panel, while addRouteAction below
        // hands them straight to Main.
        main.getRouteTablePanel().addActionToHeader(routeAction);
    }

    public void addElevationChartPopupMenuAction(Action action) {
        main.addElevationChartPopupMenuAction(action);
    }

    public RoutePosition getMousedOverRoutePosition() {
        // The moused-over position is read from the total route summary panel, not from the route
        // table.
        return main.getTotalRouteSummaryPanel().getMousedOverRoutePosition();
    }

    public void setRouteEditMode(boolean editMode) {
        main.getRouteTablePanel().setEditMode(editMode);
    }

    public void setLeftPanelPosition(int pixels) {
        main.setLeftPanelPosition(pixels);
    }

    public void selectTab(String tabTitle) {
        main.selectTab(tabTitle);
    }

    public void addTab(String tabTitle, JComponent tabPanel) {
        main.addTab(tabTitle, tabPanel);
    }

    public RouteTable getRouteTable() {
        return main.getRouteTable();
    }

    public void addRouteAction(Action routeAction) {
        main.addRouteAction(routeAction);
    }

    public void addMenuItem(API.MenuType menu, JMenuItem menuItem) {
        main.addMenuItem(menu, menuItem);
    }

    public JFrame getTopLevelWindow() {
        return main.getFrame();
    }

    public Route getSelectedRoute() {
        return main.getSelectedRoute();
    }

    /**
     * Stores the reference, replacing any earlier one; the getter reads from it each time, so
     * later changes to the selection show up without registering it again.
     */
    public void setRectangularSelection (RectangularSelection rectangularSelection) {
        this.rectangularSelection = rectangularSelection;
    }

    public GeoRectangle getRectangularSelection() {
        // Returns null until a selection has been registered, otherwise whatever rectangle that
        // selection currently holds.
        return rectangularSelection == null ? null : rectangularSelection.getSelection();
    }

    public void repaint() {
        main.repaint();
    }

    public void notifyError(Throwable e) {
        // Errors passed here go to Main directly rather than being posted as events.
        main.notifyError(e);
    }

}
