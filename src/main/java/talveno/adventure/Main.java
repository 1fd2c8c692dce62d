package talveno.adventure;

import com.google.common.eventbus.Subscribe;

import java.awt.GraphicsEnvironment;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import talveno.adventure.api.EventService;
import talveno.adventure.api.MapService;
import talveno.adventure.client.MainWindowBuilder;
import talveno.adventure.client.MainWindowComponents;
import talveno.adventure.client.RouteSummaryPanel;
import talveno.adventure.client.RouteTable;
import talveno.adventure.client.RouteTablePanel;
import talveno.adventure.events.ApplicationShutdownEvent;
import talveno.adventure.events.ErrorEvent;
import talveno.osm.elevation.ElevationService;

/**
 * The main window behind UserInterfaceService. MainWindowBuilder assembles the components; this
 * class wires them to the event bus and the map, and keeps the window hidden until setVisible.
 */
public class Main {
    private static final int LEFT_PANEL_DIVIDER_SIZE = 8;
    private static final double MAP_SHARE_OF_HEIGHT = 0.65;

    private final MainWindowComponents ui;
    private final MapService mapService;
    private final UserPreferencesService userPreferencesService;

    public Main(EventService eventService, MapService mapService, AdventureSource adventureSource,
                UserPreferencesService userPreferencesService, ElevationService elevationServicePrecise) {
        this.mapService = mapService;
        this.userPreferencesService = userPreferencesService;
        ui = new MainWindowBuilder().build(eventService, mapService, adventureSource, userPreferencesService, elevationServicePrecise);

        eventService.registerEventListener(ui.routeTablePanel);
        eventService.registerEventListener(ui.totalRouteSummaryPanel);
        eventService.registerEventListener(ui.wayDetailsPanel);
        eventService.registerEventListener(ui.locationPanel);
        eventService.registerEventListener(this);
        ui.mapPanel.addNavigationListener(ui.wayDetailsPanel);
        ui.mapPanel.addMapPanelMouseListener(ui.wayDetailsPanel);
        // The map is already placed, so the panel is told the zoom it starts at.
        ui.wayDetailsPanel.locationChanged(ui.mapPanel.getNavigationLocation());
    }

    /**
     * The frame also gets the screen's bounds, since without a window manager the maximised
     * state is ignored and the frame would keep no size at all. The map's preferred height would
     * leave the route table and tabs no room, so the bottom pane gets a share of the height.
     */
    public void setVisible() {
        ui.frame.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
        ui.frame.setVisible(true);
        ui.frame.validate();
        ui.verticalSplitPane.setDividerLocation(MAP_SHARE_OF_HEIGHT);
    }

    public JFrame getFrame() {
        return ui.frame;
    }

    public void setLeftPanel(JComponent component) {
        ui.horizontalSplitPane.setLeftComponent(component);
        ui.horizontalSplitPane.setDividerSize(LEFT_PANEL_DIVIDER_SIZE);
    }

    public void setLeftPanelPosition(int pixels) {
        ui.horizontalSplitPane.setDividerLocation(pixels);
    }

    public RouteTablePanel getRouteTablePanel() {
        return ui.routeTablePanel;
    }

    public RouteTable getRouteTable() {
        return ui.routeTablePanel.getRouteTable();
    }

    public RouteSummaryPanel getTotalRouteSummaryPanel() {
        return ui.totalRouteSummaryPanel;
    }

    public void addElevationChartPopupMenuAction(Action action) {
        ui.totalRouteSummaryPanel.addElevationChartPopupMenuAction(action);
    }

    /**
     * Route actions go into the route table's right-click menu.
     */
    public void addRouteAction(Action action) {
        getRouteTable().getComponentPopupMenu().add(action);
    }

    public void addMenuItem(API.MenuType menuType, JMenuItem menuItem) {
        ui.mainMenuBar.addMenuItem(menuType, menuItem);
    }

    public void addTab(String title, JComponent panel) {
        ui.tabPanel.addTab(title, panel);
    }

    /**
     * May be called from any thread. An unknown title is ignored.
     */
    public void selectTab(String title) {
        SwingUtilities.invokeLater(() -> {
            int index = ui.tabPanel.indexOfTab(title);
            if (index >= 0) {
                ui.tabPanel.setSelectedIndex(index);
            }
        });
    }

    public Route getSelectedRoute() {
        return getRouteTable().getSelectedRoute();
    }

    public void repaint() {
        ui.frame.repaint();
    }

    /**
     * Shows the error in a dialog on the event thread. It never throws, because an exception in an
     * event subscriber comes back as another ErrorEvent.
     */
    public void notifyError(Throwable e) {
        try {
            String message;
            if (e == null) {
                message = "An unknown error occurred";
            } else {
                e.printStackTrace();
                message = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            SwingUtilities.invokeLater(() -> {
                try {
                    JOptionPane.showMessageDialog(ui.frame, message, "Error", JOptionPane.ERROR_MESSAGE);
                } catch (RuntimeException dialogException) {
                    dialogException.printStackTrace();
                }
            });
        } catch (RuntimeException notifyException) {
            notifyException.printStackTrace();
        }
    }

    @Subscribe
    public void handleErrorEvent(ErrorEvent event) {
        notifyError(event.getException());
    }

    /**
     * The window is already disposed; the map view is kept for the next start.
     */
    @Subscribe
    public void handleApplicationShutdown(ApplicationShutdownEvent event) {
        userPreferencesService.setLastLocation(mapService.getMapPanel().getNavigationLocation());
        System.exit(0);
    }
}
