/*
 * Holds public, mutable references to the main window's components, so the builder can fill them
 * and other code can reach each one after build.
 */
package talveno.adventure.client;

import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import talveno.osm.mappanel.MapPanel;

public class MainWindowComponents {
    public JFrame frame;
    public MainMenuBar mainMenuBar;
    public NetworkStatusPanel networkStatusPanel;
    public JTabbedPane tabPanel;
    public LocationDetailsPanel locationPanel;
    public RouteTablePanel routeTablePanel;
    public JSplitPane verticalSplitPane;
    public WayDetailsPanel wayDetailsPanel;
    public MapPanel mapPanel;
    public JSplitPane horizontalSplitPane;
    public RouteSummaryPanel totalRouteSummaryPanel;
}
