/*
 * Shows the selected route's elevation chart beside a stats column of length, climb, descent and a
 * terrain breakdown, and keeps both in step with event-bus notices. A route selection, a
 * chart-type radio button, or an adventure, map or elevation event all lead to updateChart.
 * updateChart rebuilds a Walk from the stored WalkCompiler and title, gives it to the chart and to
 * the displayer that mirrors the chart's mouse position on the map, then refreshes the stats later
 * on the Swing event queue. The walk compiler, title and chart type are the shared state, and
 * clearing the compiler empties the chart and hides the stats.
 */
package talveno.adventure.client;

import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.text.DecimalFormat;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartPanel;
import org.jgrapht.Graph;

import talveno.adventure.AdventureSource;
import talveno.adventure.TerrainMeasurements;
import talveno.adventure.WalkCompiler;
import talveno.adventure.WalkMeasurements;
import talveno.adventure.api.MapService;
import talveno.adventure.events.AdventureChangedEvent;
import talveno.adventure.events.ElevationsDownloadEvent;
import talveno.adventure.events.MapExtendedEvent;
import talveno.adventure.events.NewAdventureEvent;
import talveno.adventure.events.RouteTableSelectionEvent;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.elevation.ElevationService;

/**
 * Container panel that shows a summary of the currently selected route.
 */
public class RouteSummaryPanel extends JPanel {
    private static final boolean DEBUG = false;

    /**
     * Copied from the constructor's varargs and passed whole to every chart build; the constructor
     * rejects an empty list.
     */
    private final ElevationService[] elevationServices;
    private ChartPanel elevationChart;

    private final ElevationChartToMapDisplayer elevationChartToMapDisplayer;
    private JLabel totalLengthLabel;
    private JLabel totalClimbLabel;
    private JLabel totalDescentLabel;
    private JLabel totalWalkLabel;
    private JLabel totalCycleLabel;
    private JPopupMenu chartPopupMenu;
    /**
     * Picks the chart's x axis; the radio buttons set it, and setToDistanceChart resets it to
     * DISTANCE on each route selection and new adventure.
     */
    private ElevationChart.ChartType chartType;
    private RouteTerrainPanel routeTerrainPanel;
    private static final DecimalFormat KM_FORMAT = new DecimalFormat("###,###,##0.0");
    private JScrollPane scrollPane;
    private JRadioButton distanceButton;
    private AdventureSource adventureSource;
    /**
     * Source of the walk on every redraw; null gives an empty chart and hidden stats.
     */
    private WalkCompiler currentWalkCompiler;
    private String currentChartTitle;

    public RouteSummaryPanel(MapService mapService, ElevationService elevationServicePrecise,
                             AdventureSource adventureSource, ElevationService... elevationServices) {
        // Must run first, because the displayer built below takes elevationChart; it also runs
        // before the argument check, so a call with no services still builds every component
        // before throwing.
        createComponents();
        if (elevationServices.length < 1) {
            throw new IllegalArgumentException("At least 1 ElevationService must be provided");
        }
        // The clone keeps later writes to the caller's array out of this panel.
        this.elevationServices = elevationServices.clone();

        this.adventureSource = adventureSource;
        elevationChartToMapDisplayer = new ElevationChartToMapDisplayer(elevationChart, mapService.getMapPanel(), elevationServicePrecise);
        // One displayer both listens to chart mouse moves and paints on the map, so the moused
        // chart position can be drawn on the map.
        elevationChart.addChartMouseListener(elevationChartToMapDisplayer);
        mapService.addMapPanelPainter(elevationChartToMapDisplayer);
    }

    public RoutePosition getMousedOverRoutePosition() {
        return elevationChartToMapDisplayer.getLastMousedLocation();
    }

    /**
     * The title is kept as well as the compiler, because a later chart-type switch or event
     * rebuilds the chart with the same title.
     */
    public void setWalk(WalkCompiler walkCompiler, String chartTitle) {
        currentWalkCompiler = walkCompiler;
        currentChartTitle = chartTitle;
        updateChart();
    }

    private void updateChart() {
        Walk walk = null;
        if (currentWalkCompiler != null) {
            walk = currentWalkCompiler.getWalk();
            // A compiler with no walk yet but a first street still gets a chart, built from that
            // street over the adventure's graph while that graph holds it (after a map rebuild the
            // old compiler's street is not in the new graph until the rebuilt route is announced).
            Graph<Location, Street> graph = adventureSource.getAdventure().getOsmGraph();
            // For example, after a map rebuild the old street fails containsEdge, so walk stays
            // null and the chart is cleared rather than built on a stale graph.
            if (walk == null && currentWalkCompiler.getFirstStreet() != null && graph.containsEdge(currentWalkCompiler.getFirstStreet())){
                walk = new Walk(graph, currentWalkCompiler.getFirstStreet());
            }
        }
        // A null walk sets a null chart, which leaves the chart panel blank.
        elevationChart.setChart(walk == null ? null : ElevationChart.getElevationChart(walk, currentChartTitle, chartType, elevationServices));
        elevationChartToMapDisplayer.setChartType(chartType);
        elevationChartToMapDisplayer.setDisplayedWalk(walk);
        Walk finalWalk = walk;
        // finalWalk exists because the lambda needs an effectively final copy; resetting the
        // scroll bar to 0 shows a newly chosen route's stats from the top.
        SwingUtilities.invokeLater(() -> {
            updateStats(finalWalk);
            scrollPane.getVerticalScrollBar().setValue(0);
        });
        repaint();
    }

    private void updateStats(Walk walk) {
        if (walk != null) {
            // The measurements use the precise service that WalkMeasurements supplies, not the
            // panel's elevationServices list.
            WalkMeasurements walkMeasurements = new WalkMeasurements(WalkMeasurements.getElevationServicePrecise(), walk);

            String totalLength = formatDistance(walkMeasurements.getDistanceAlongGround());
            totalLengthLabel.setText(totalLength);

            String cycleDistance = formatDistance(walkMeasurements.getEquivalentCyclingDistance());
            totalCycleLabel.setText(cycleDistance);

            String walkDistance = formatDistance(walkMeasurements.getEquivalentWalkingDistance());
            totalWalkLabel.setText(walkDistance);

            // Climb and descent are shown as whole numbers, next to the "m" unit labels.
            totalClimbLabel.setText(Integer.toString(walkMeasurements.getTotalClimb()));
            totalDescentLabel.setText(Integer.toString(walkMeasurements.getTotalDescent()));
            // The terrain panel gets its own measurements, built from the same walk.
            routeTerrainPanel.setRouteMeasurements(new TerrainMeasurements(walk));
        }
        // With no walk the labels keep their old text but the whole stats pane is hidden.
        scrollPane.setVisible(walk != null);
        // The scroll pane is a validate root, so showing it lays out only its inside; the panel
        // around it is laid out again here to give it room.
        revalidate();
    }

    private void createComponents() {
        setLayout(new BorderLayout());

        JPanel statsPanel = createStatsPanel();
        scrollPane = new JScrollPane(statsPanel);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        JPanel leftPanel = JPanelFactory.createJPanel(new BorderLayout());
        leftPanel.add(scrollPane, BorderLayout.CENTER);
        leftPanel.add(createChartToggle(), BorderLayout.SOUTH);

        add(leftPanel, BorderLayout.WEST);
        add(getElevationChart(), BorderLayout.CENTER);
        // Starts with the stats hidden, since no walk exists yet.
        updateStats(null);
    }

    private JComponent createChartToggle() {
        // With one row fixed, GridLayout ignores the column count and lays the three buttons out
        // in a single row.
        JComponent result = new JPanel(new GridLayout(1,2));
        result.setBackground(Color.WHITE);
        distanceButton = new JRadioButton("Distance");
        distanceButton.addActionListener(e -> {
            chartType = ElevationChart.ChartType.DISTANCE;
            refreshDisplay();
        });
        // setSelected fires no ActionEvent, so this marks the button without setting chartType.
        distanceButton.setSelected(true);
        JRadioButton timeButton = new JRadioButton("Time");
        timeButton.addActionListener(e -> {
            chartType = ElevationChart.ChartType.TIME;
            refreshDisplay();
        });
        JRadioButton elapsedButton = new JRadioButton("Elapsed");
        elapsedButton.addActionListener(e -> {
            chartType = ElevationChart.ChartType.ELAPSED;
            refreshDisplay();
        });
        // The group keeps exactly one of the three buttons selected.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(distanceButton);
        buttonGroup.add(timeButton);
        buttonGroup.add(elapsedButton);
        result.add(distanceButton);
        result.add(timeButton);
        result.add(elapsedButton);
        return result;
    }

    private void refreshDisplay() {
        updateChart();
    }


    /**
     * Built only on the first call, which createComponents makes, so the popup menu exists before
     * addElevationChartPopupMenuAction can be called.
     */
    private ChartPanel getElevationChart() {
        if (elevationChart == null) {
            elevationChart = new ChartPanel(null);
            // Draws a vertical line that follows the mouse across the chart.
            elevationChart.setHorizontalAxisTrace(true);
            elevationChart.setBackground(GlobalValues.BACKGROUND_COLOUR);
            chartPopupMenu = new JPopupMenu();
            elevationChart.setPopupMenu(chartPopupMenu);
        }
        return elevationChart;
    }

    public void addElevationChartPopupMenuAction(Action action) {
        chartPopupMenu.add(action);
    }

    private JPanel createStatsPanel() {
        JPanel result = new JPanel(new MigLayout());
        result.setBackground(GlobalValues.BACKGROUND_COLOUR);
        totalLengthLabel = new JLabel();
        totalClimbLabel = new JLabel();
        totalDescentLabel = new JLabel();
        totalWalkLabel = new JLabel();
        totalCycleLabel = new JLabel();
        result.add(new JLabel("Length:"));
        result.add(totalLengthLabel, "align right");
        result.add(new JLabel("km"), "wrap");
        result.add(new JLabel("Total climb:"));
        result.add(totalClimbLabel, "align right");
        result.add(new JLabel("m"), "wrap");
        result.add(new JLabel("Total descent:"));
        result.add(totalDescentLabel, "align right");
        result.add(new JLabel("m"), "wrap");
        routeTerrainPanel = new RouteTerrainPanel();
        routeTerrainPanel.setBackground(GlobalValues.BACKGROUND_COLOUR);
        result.add(routeTerrainPanel, "span 3");
        return result;
    }

    private String formatDistance(int distance) {
        // Converts metres to kilometres with one decimal and right-pads to seven characters; for
        // example 12345 gives "12.3", printed as "   12.3".
        return String.format("%1$7s", KM_FORMAT.format(distance / 1000.0));
    }

    @Subscribe
    public void handleRouteSelectedEvent(RouteTableSelectionEvent event) {
        // A null route (the table lost its selection) leaves the current chart as it is.
        if (event.getRoute() != null) {
            // Reset first so the new route's chart is built on the distance axis, whichever button
            // was chosen before.
            setToDistanceChart();
            setWalk(event.getRoute().getWalkCompiler(), event.getRoute().getName());
        }
    }

    private void setToDistanceChart() {
        chartType = ElevationChart.ChartType.DISTANCE;
        // Only marks the radio button; setSelected fires no ActionEvent, so no extra redraw
        // happens.
        distanceButton.setSelected(true);
    }

    @Subscribe
    public void handleAdventureChangedEvent(AdventureChangedEvent event) {
        refreshDisplay();
    }

    @Subscribe
    public void handleNewAdventureEvent(NewAdventureEvent event) {
        setToDistanceChart();
        // Cleared before the redraw so the old adventure's route is no longer charted.
        currentWalkCompiler = null;
        handleAdventureChangedEvent(null);
    }

    @Subscribe
    public void handleMapExtendedEvent(MapExtendedEvent event) {
        // The compiler belongs to the adventure before the rebuild; the route table announces the
        // rebuilt route next.
        currentWalkCompiler = null;
        handleAdventureChangedEvent(null);
    }

    @Subscribe
    public void handleElevationsDownloaded(ElevationsDownloadEvent event) {
        // Redraws so the chart and stats pick up the downloaded elevations.
        refreshDisplay();
    }
}
