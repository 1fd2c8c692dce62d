/*
 * Assembles the main Swing window and records each created component in a MainWindowComponents
 * holder, which build returns. The frame holds a menu strip, with a network status panel at its
 * east edge, above a vertical split. The top of the split is a horizontal split whose right side
 * shows the map, with way and location detail panels docked at a fixed width. The bottom shows the
 * route table beside a tabbed pane holding the elevation summary. The holder is an instance field,
 * so each build on the same builder fills and returns the same object.
 */
package talveno.adventure.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

import talveno.adventure.AdventureSource;
import talveno.adventure.GuiUtils;
import talveno.adventure.UserPreferencesService;
import talveno.adventure.api.EventService;
import talveno.adventure.api.MapService;
import talveno.osm.elevation.ElevationService;

public class MainWindowBuilder {
    private static final int RIGHTPANE_WIDTH = 180;
    private static final int TOP_PANE_MINIMUM_HEIGHT = 80;
    private static final int BOTTOM_PANE_MINIMUM_HEIGHT = 25;
    private final MainWindowComponents ui = new MainWindowComponents();

    public MainWindowComponents build(EventService eventService, MapService mapService, AdventureSource adventureSource,
                                      UserPreferencesService userPreferencesService, ElevationService elevationServicePrecise) {
        ui.frame = createFrame();
        ui.mapPanel = mapService.getMapPanel();
        ui.tabPanel = new JTabbedPane(JTabbedPane.TOP);
        ui.mainMenuBar = new MainMenuBar();
        JPanel menubarPanel = new JPanel(new BorderLayout());
        menubarPanel.add(ui.mainMenuBar.getMenuBar(), BorderLayout.CENTER);
        // Adds the status panel to the menu strip's east side as a side effect.
        ui.networkStatusPanel = createNetworkStatusPanel(menubarPanel);
        ui.tabPanel = new JTabbedPane(JTabbedPane.TOP);
        ui.wayDetailsPanel = createWayDetailsPanel(adventureSource);
        ui.locationPanel = new LocationDetailsPanel(elevationServicePrecise);
        ui.locationPanel.setBackground(GlobalValues.BACKGROUND_COLOUR);
        ui.routeTablePanel = new RouteTablePanel(adventureSource, eventService, userPreferencesService);
        ui.verticalSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        ui.verticalSplitPane.setDividerSize(8);

        JPanel topRightPanel = new JPanel(new MigLayout("fill"));
        topRightPanel.add(mapService.getLayeredMapPanel(), "center, grow");
        JPanel rightPanel = new JPanel(new GridLayout(2, 1));
        rightPanel.add(ui.wayDetailsPanel);
        rightPanel.add(ui.locationPanel);
        // The trailing "!" in MigLayout fixes the right column at exactly 180 px, with the way
        // details above the location details.
        topRightPanel.add(rightPanel, "dock east, width " + RIGHTPANE_WIDTH+"!");
        // Gives the top panel a minimum size that the split panes respect when their dividers are
        // moved.
        topRightPanel.setMinimumSize(new Dimension(RIGHTPANE_WIDTH, TOP_PANE_MINIMUM_HEIGHT));

        ui.horizontalSplitPane = createHorizontalSplitPane(topRightPanel);

        ui.verticalSplitPane.setTopComponent(ui.horizontalSplitPane);
        JPanel bottomPanel = new JPanel(new BorderLayout());
        // The route table goes at the west edge, and the tab pane added later fills the rest of
        // the bottom.
        bottomPanel.add(ui.routeTablePanel, "West");
        bottomPanel.setMinimumSize(new Dimension(0, BOTTOM_PANE_MINIMUM_HEIGHT));
        bottomPanel.setBackground(Color.WHITE);

        // The precise elevation service is passed as both the second and the fourth argument.
        ui.totalRouteSummaryPanel = new RouteSummaryPanel(mapService, elevationServicePrecise, adventureSource, elevationServicePrecise);
        // Adds the summary as the Elevation tab of the tab pane that is placed in the bottom panel
        // next.
        createRouteSummariesPanel(ui.totalRouteSummaryPanel);
        bottomPanel.add(ui.tabPanel, BorderLayout.CENTER);
        ui.verticalSplitPane.setBottomComponent(bottomPanel);
        // A weight of 1 gives all extra height on resize to the map side, so the bottom pane keeps
        // its size.
        ui.verticalSplitPane.setResizeWeight(1);
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(menubarPanel, BorderLayout.NORTH);
        mainPanel.add(ui.verticalSplitPane, BorderLayout.CENTER);
        ui.frame.add(mainPanel);
        ui.frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        // Fills the route table only after the whole window tree has been built.
        ui.routeTablePanel.updateTable();

        return ui;
    }

    private JFrame createFrame() {
        JFrame result = new JFrame();
        addWindowIcon(result);
        result.setExtendedState(JFrame.MAXIMIZED_BOTH);
        return result;
    }


    private void addWindowIcon(JFrame frame) {
        List<Image> images = new ArrayList<Image>();
        // Supplying two sizes lets Swing pick the one closest to what the platform needs.
        images.add(GuiUtils.getImage("/images/walk.jpg")); // large
        images.add(GuiUtils.getImage("/images/walk_small.jpg"));
        frame.setIconImages(images);
    }


    private NetworkStatusPanel createNetworkStatusPanel( JPanel menubarPanel) {
        NetworkStatusPanel networkPanel = new NetworkStatusPanel();
        menubarPanel.add(networkPanel, BorderLayout.EAST);
        return networkPanel;
    }

    private WayDetailsPanel createWayDetailsPanel(AdventureSource adventureSource) {
        WayDetailsPanel wayDetailsPanel = new WayDetailsPanel(adventureSource);
        wayDetailsPanel.setBackground(GlobalValues.BACKGROUND_COLOUR);
        return wayDetailsPanel;
    }

    private JSplitPane createHorizontalSplitPane(JPanel topRightPanel) {
        JSplitPane horizontalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        horizontalSplitPane.setRightComponent(topRightPanel);
        // No left component is set and the divider sits at 0 with zero width, so the right pane
        // fills the whole width and the divider cannot be dragged.
        horizontalSplitPane.setDividerLocation(0);
        horizontalSplitPane.setDividerSize(0);
        return horizontalSplitPane;
    }

    private void createRouteSummariesPanel(RouteSummaryPanel totalRouteSummaryPanel) {
        // The one-cell grid stretches the summary panel over the whole tab.
        JPanel routeSummariesPanel = new JPanel(new GridLayout(1, 1));
        totalRouteSummaryPanel.setBackground(GlobalValues.BACKGROUND_COLOUR);
        routeSummariesPanel.add(totalRouteSummaryPanel);
        ui.tabPanel.add("Elevation", routeSummariesPanel);
    }


}
