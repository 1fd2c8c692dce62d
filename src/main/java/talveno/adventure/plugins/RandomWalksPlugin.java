/*
 * Adds a "Random Walk" tab, a map menu action and a route action for generating walks from a
 * chosen start point and recording routes that were walked. The map action stores the clicked
 * coordinate as home and shows the tab; the tab's button runs createRandomWalks on a background
 * thread. That search builds parameters from the tab fields, snaps home to the nearest street end
 * and trims the street graph to usable streets near it. It then reads the history file, runs a
 * timed depth-first search and picks walks by rank, adding each as a numbered route. The record
 * action turns the selected route's streets into segments and rewrites the same history file,
 * which later searches read back.
 */
package talveno.adventure.plugins;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.GraphTests;
import org.jgrapht.alg.cycle.ChinesePostman;
import org.jgrapht.alg.interfaces.ShortestPathAlgorithm;
import org.jgrapht.alg.shortestpath.BellmanFordShortestPath;
import org.jgrapht.graph.DirectedWeightedPseudograph;

import talveno.adventure.API;
import talveno.adventure.Adventure;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.ChangeHistory;
import talveno.adventure.CommonLocations;
import talveno.adventure.Route;
import talveno.adventure.WalkCompiler;
import talveno.adventure.WalkMeasurements;
import talveno.osm.Coordinate;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.mapfetch.MapBuilder;
import talveno.osm.mapfetch.SearchGraphParameters;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.randomwalk.DepthFirstWalkFinder;
import talveno.randomwalk.RandomWalkChooser;
import talveno.randomwalk.ResultCollator;
import talveno.randomwalk.SearchParameters;
import talveno.randomwalk.Segment;
import talveno.randomwalk.TimedDepthFirstWalkFinder;
import talveno.randomwalk.WalkChooser;
import talveno.randomwalk.WalkFinder;
import talveno.randomwalk.WalkMetrics;
import talveno.randomwalk.selection.SimplePercentageSelector;
import talveno.randomwalk.userhistory.PersistentUserHistory;

public class RandomWalksPlugin implements AdventurePlugin {
    public static final String TAB_TITLE = "Random Walk";

    private API api;
    private SearchParameters previousSearch;
    /**
     * Set only by the map popup action; createRandomWalks refuses to search while it is null.
     */
    private Coordinate homeCoordinate;
    /**
     * Static value passed to selectWalkByRank in chooseRandomWalks; findWalks takes its own
     * threshold argument, which createRandomWalks passes as 1.
     */
    private static int threshold = 1;

    /**
     * Numbers generated routes in this plugin instance: the first added walk is "Random Route #1",
     * then #2, and so on.
     */
    private int routeNumber = 1;

    /**
     * Compared against street lengths in metres: used both for the cycling path-length rule and
     * for the night-time unpaved rule in deleteWay.
     */
    private static final int MAXIMUM_CYCLING_PATH_LENGTH = 100;

    /**
     * Passed to TimedDepthFirstWalkFinder as its time limit for the search.
     */
    private static final int DEFAULT_TIMEOUT = 3000;

    private JCheckBox cyclingCheckBox;

    private JCheckBox nightTimeCheckBox;

    private JTextField distanceField;

    private JLabel coordinateLabel;

    /**
     * Holds the graph from the most recent trim; the coverage painter draws its streets in red
     * only once this is non-null.
     */
    private Graph<Location, Street> filteredGraph;

    private JTextField resultCountField;

    private JButton createWalksButton;

    @Override
    public void registerPlugin(API api) {
        // Stored before the actions and tab are built, because their callbacks read this field.
        this.api = api;
        api.map().addMapAction(getNewRandomWalkAction());
        api.ui().addTab(TAB_TITLE, getTabPanel());
        api.ui().addRouteAction(getRecordRandomWalkAction());
    }

    private Action getRecordRandomWalkAction() {
        return new AbstractAction("Record Random Walk") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Route route = api.ui().getSelectedRoute();
                PersistentUserHistory userHistory;
                try {
                    // Returns null when no history file exists yet; that case falls through to a
                    // new empty history, so the first recording creates the file.
                    userHistory = readUserHistory();
                } catch (IOException ex) {
                    api.notifyError(ex);
                    return;
                }
                if (userHistory == null) {
                    userHistory = new PersistentUserHistory();
                }
                // Each street becomes a Segment of its id and the OpenStreetMap ids of its two
                // ends, the same form that findWalks reads back as history keys.
                List<Segment> segments = route.getWalkCompiler().getWalk().getEdgeList().stream()
                    .map(street -> new Segment(street.getId(), street.getStart().getOpenStreetMapID(), street.getEnd().getOpenStreetMapID()))
                    .toList();
                userHistory.addWalk(segments);
                try {
                    writeUserHistory(userHistory);
                } catch (IOException ex) {
                    api.notifyError(ex);
                    return;
                }
                // Reached only when both the read and the write succeeded; either IOException
                // reports the error and returns first.
                JOptionPane.showMessageDialog(api.ui().getTopLevelWindow(), "Walk Recorded");
            }
        };
    }

    private void writeUserHistory(PersistentUserHistory userHistory) throws IOException {
        // Files.write with no options creates or truncates the file, so it always holds the full
        // rewritten history rather than an appended part.
        Files.write(getUserHistoryPath(), userHistory.getSegmentCountString());
    }

    private MapPanelPainter getCoverageMapPainter() {
        return new MapPanelPainter() {
            @Override
            public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
                if (filteredGraph == null) {
                    return;
                }
                g2.setColor(Color.RED);
                for (Street street : filteredGraph.edgeSet()) {
                    RoutesPainter.paintStreetNodesPoly(mapPanel, g2, street, 10);
                }
            }
        };
    }

    private JComponent getTabPanel() {
        JPanel result = new JPanel(new MigLayout());
        coordinateLabel = new JLabel();
        // MigLayout constraints: the label spans two columns and ends the row.
        result.add(coordinateLabel, "span 2, wrap");
        cyclingCheckBox = new JCheckBox("Cycling");
        result.add(cyclingCheckBox, "wrap");

        nightTimeCheckBox = new JCheckBox("Night");
        result.add(nightTimeCheckBox, "wrap");

        result.add(new JLabel("Distance: "));
        // Default search distance; getSearchParameters parses this text with Integer.parseInt, so
        // non-numeric text throws NumberFormatException during the search.
        distanceField = new JTextField("5000", 6);
        result.add(distanceField, "wrap");

        result.add(new JLabel("# Results: "));
        resultCountField = new JTextField("1", 3);
        result.add(resultCountField, "wrap");

        createWalksButton = new JButton(getSearchForWalksAction());
        result.add(createWalksButton);

        return result;
    }

    private Action getSearchForWalksAction() {
        final String buttonText = "Search for walks..";
        return new AbstractAction(buttonText) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Disabled before the thread starts so further clicks cannot launch a second
                // search while this one runs.
                createWalksButton.setEnabled(false);
                createWalksButton.setText("Searching for walks...");
                // The search runs off the Swing event thread so the window stays responsive; the
                // finally block restores the button through invokeLater even if createRandomWalks
                // throws.
                new Thread(() -> {
                    try {
                        createRandomWalks();
                    } finally {
                        SwingUtilities.invokeLater(() -> {
                            createWalksButton.setEnabled(true);
                            createWalksButton.setText(buttonText);
                        });
                    }
                }).start();
            }
        };
    }

    /**
     * Builds one route that covers every street of the trimmed graph reachable from home, using
     * JGraphT's Chinese Postman solver, and adds it like the random walks.
     */
    private void createChineseWalk() {
        SearchParameters searchParameters = getSearchParameters(previousSearch);
        SearchGraphParameters searchGraphParameters = getSearchGraphParameters(searchParameters);
        Location startLocation = api.getAdventure().getStreetMap().nearestStreetEndLocation(homeCoordinate, null);
        searchParameters.setStartLocation(startLocation);
        filteredGraph = trimGraph(api.getAdventure().getOsmGraph(), searchGraphParameters, startLocation);
        // Keeps only vertices reachable from the start, so the tour can begin at home.
        Graph<Location, Street> connectedGraph = getConnectedGraph(filteredGraph, startLocation, searchGraphParameters.getLengthInMetres());
        // The postman tour needs every street reachable in both directions; a one-way dead end
        // fails this check and throws.
        if (!GraphTests.isStronglyConnected(connectedGraph)) {
            throw new IllegalStateException("Graph is not strongly connected:");
        }
        ChinesePostman<Location, Street> chinesePostman = new ChinesePostman<>();
        GraphPath<Location, Street> postmanTour = chinesePostman.getCPPSolution(connectedGraph);
        final Adventure adventure = api.getAdventure();
        ChangeHistory changeHistory = new ChangeHistory(adventure.getOsmGraph());
        // The Walk is built from the tour's edge list, vertex list and total weight, over the full
        // street graph.
        Walk chosenWalk = new Walk(api.getAdventure().getOsmGraph(), postmanTour.getEdgeList(), postmanTour.getVertexList(), postmanTour.getWeight());
        final WalkCompiler walkCompiler = new WalkCompiler(adventure.getStreetMap(), adventure,
                WalkMeasurements.getElevationServicePrecise(), chosenWalk, changeHistory);
        api.getAdventure().addNewRoute(walkCompiler, "Random Route #" + routeNumber);
        routeNumber++;
    }

    /**
     * Runs Bellman-Ford from the start vertex, keeps the start plus every vertex that has a path
     * from it, then copies only edges whose two ends were both kept; for example an edge A→B where
     * B has no path from the start is dropped.
     */
    private Graph<Location, Street> getConnectedGraph(Graph<Location, Street> graph, Location startVertex, int maxDistance) {
        BellmanFordShortestPath<Location, Street> bell = new BellmanFordShortestPath<>(graph);
        ShortestPathAlgorithm.SingleSourcePaths<Location, Street> paths = bell.getPaths(startVertex);
        DirectedWeightedPseudograph<Location, Street> result = new DirectedWeightedPseudograph<>(Street.class);
        for (Location vertex : graph.vertexSet()) {
            GraphPath<Location, Street> path = paths.getPath(vertex);
            // Keep only vertices reachable from the start
            if (vertex != startVertex && path == null) {
                continue;
            }
            result.addVertex(vertex);
        }
        for (Street street : graph.edgeSet()) {
            if (result.containsVertex(street.getStart()) && result.containsVertex(street.getEnd())) {
                result.addEdge(street.getStart(), street.getEnd(), street);
            }
        }
        return result;
    }

    private Action getNewRandomWalkAction() {
        return new AbstractAction("Random Walk") {
            @Override
            public void actionPerformed(ActionEvent e) {
                doRandomWalkAction();
            }
        };
    }

    private void doRandomWalkAction() {
        // The coordinate where the map's popup menu was opened becomes the start; nothing is
        // searched until the tab's button is pressed.
        homeCoordinate = api.getMapPanel().getPopupMenuTriggerCoordinate();
        coordinateLabel.setText("Create Walk from " + homeCoordinate.toString());
        api.ui().selectTab(TAB_TITLE);
    }

    private void createRandomWalks() {
        if (homeCoordinate == null) {
            api.notifyError(new IllegalStateException("Choose the start first: Random Walk on the map's menu"));
            return;
        }
        SearchParameters searchParameters = getSearchParameters(previousSearch);
        SearchGraphParameters searchGraphParameters = getSearchGraphParameters(searchParameters);
        // The search works on graph vertices, so home is snapped to the nearest street end before
        // use.
        Location startLocation = api.getAdventure().getStreetMap().nearestStreetEndLocation(homeCoordinate, null);
        searchParameters.setStartLocation(startLocation);
        filteredGraph = trimGraph(api.getAdventure().getOsmGraph(), searchGraphParameters, startLocation);
        PersistentUserHistory userHistory;
        try {
            userHistory = readUserHistory();
        } catch (IOException e) {
            api.notifyError(e);
            return;
        }
        WalkChooser walks = findWalks(searchParameters.getStartLocation(), searchParameters, filteredGraph, userHistory, 1);
        // chooseRandomWalks loops until this many walks are chosen, so 0 or a negative number adds
        // no routes.
        int numberToSelect = Integer.parseInt(resultCountField.getText());
        List<Walk> chosenWalks = chooseRandomWalks(walks, userHistory, null, numberToSelect);
        for (Walk chosenWalk : chosenWalks) {
            addRouteToAdventure(chosenWalk);
        }

        // Turns route edit mode off after the new routes are added.
        api.ui().setRouteEditMode(false);

    }

    private PersistentUserHistory readUserHistory() throws IOException {
        Path file = getUserHistoryPath();
        // A missing file means no walks were recorded yet; callers treat null as an empty history.
        if (!Files.exists(file)) {
            return null;
        }
        List<String> lines = Files.readAllLines(file);
        return new PersistentUserHistory(lines);
    }

    private Path getUserHistoryPath() {
        // Kept in the application data directory; the record action and the search both use this
        // one path.
        return new File(api.storage().getApplicationDataDirectory(), "random_walks_user_history.txt").toPath();
    }

    private Graph<Location, Street> trimGraph(Graph<Location, Street> osmGraph, SearchGraphParameters searchGraphParameters, Location startLocation) {
        System.out.println("LengthInMetres is " + searchGraphParameters.getLengthInMetres());
        DirectedWeightedPseudograph<Location, Street> result = new DirectedWeightedPseudograph<>(Street.class);
        for (Street street : osmGraph.edgeSet()) {
            // A street is kept only if deleteWay does not exclude it and both ends lie strictly
            // within the search length of the start; with length 5000, a street ending at 4900 and
            // 5100 is dropped.
            if (!deleteWay(street, searchGraphParameters, street.getLengthInMetres())) {
                if (street.getStart().distance(startLocation) < searchGraphParameters.getLengthInMetres() && street.getEnd().distance(startLocation) < searchGraphParameters.getLengthInMetres()) {
                    // addVertex on an existing vertex leaves the graph unchanged, and the
                    // pseudograph allows parallel edges and loops, so every kept street is added
                    // as it is.
                    result.addVertex(street.getStart());
                    result.addVertex(street.getEnd());
                    result.addEdge(street.getStart(), street.getEnd(), street);
                }
            }
        }

        return result;
    }

    /**
     * Returns true when a street should be left out of the search graph; the checks run in order
     * and the first match excludes the street.
     */
    private static boolean deleteWay(Street way, SearchGraphParameters searchGraphParameters, double length) {
        if (way.getTagValue("access").equals("private")) {
            return true;
        }
        // When cycling, a path or steps longer than 100 m is dropped unless tagged bicycle=yes or
        // permissive, or surfaced with grass; a 150 m path with none of these is dropped, an 80 m
        // one kept.
        if ((searchGraphParameters.isCycling() && (way.getHighwayTag().equals("path") || way.getHighwayTag().equals("steps"))) && length > MAXIMUM_CYCLING_PATH_LENGTH && !way.getTagValue("bicycle").equals("yes") && !way.getTagValue("bicycle").equals("permissive") && !way.getTagValue("surface").equals("grass")) {
            return true;
        }
        if (way.getTagValue("indoor").equals("yes")) {
            return true;
        }
        // When cycling, every footway is dropped, sidewalks included.
        if (searchGraphParameters.isCycling() && way.getHighwayTag().equals("footway")) {
            return true;
        }
        if (searchGraphParameters.isCycling() && way.getHighwayTag().equals("footway") && way.getTagValue("footway").equals("sidewalk")) {
            return true;
        }
        if (way.getTagValue("service").equals("driveway") || way.getTagValue("service").equals("parking_aisle")) {
            return true;
        }
        // At night, unpaved streets over 100 m and streets open only sunrise to sunset are
        // dropped.
        if (searchGraphParameters.isNightTime() && ((length > MAXIMUM_CYCLING_PATH_LENGTH && !way.isPaved()) || way.getTagValue("opening_hours").equals("sunrise-sunset"))) {
            return true;
        }
        if (way.isWaterway()) {
            return true;
        }

        // Motorway-tagged roads are dropped unless all highways are included, the search is
        // A-to-B, cycling with a cycleway tag, or the road has sidewalk=yes.
        return MapBuilder.isMotorWayTag(way.getHighwayTag()) && !searchGraphParameters.isIncludeAllHighways() && !searchGraphParameters.isAtoB() &&
                (!searchGraphParameters.isCycling() || way.getTagValue("cycleway").isEmpty()) && !way.getTagValue("sidewalk").equals("yes");
    }

    /**
     * Each route gets its own ChangeHistory over the street graph and a WalkCompiler using the
     * precise elevation service.
     */
    private void addRouteToAdventure(Walk chosenWalk) {
        final Adventure adventure = api.getAdventure();
        ChangeHistory changeHistory = new ChangeHistory(adventure.getOsmGraph());
        final WalkCompiler walkCompiler = new WalkCompiler(adventure.getStreetMap(), adventure,
                WalkMeasurements.getElevationServicePrecise(), chosenWalk, changeHistory);
        api.getAdventure().addNewRoute(walkCompiler, "Random Route #" + routeNumber);
        routeNumber++;
    }

    private RandomWalkChooser findWalks(Location startLocation, SearchParameters searchParameters, Graph<Location, Street> graph, PersistentUserHistory history,
                                        int threshold) {
        System.out.println("Graph size is " + graph.edgeSet().size() + " edges");
        System.out.println("Graph size is " + graph.vertexSet().size() + " vertexes");
        // An empty graph throws here; on the search thread the finally block still restores the
        // button.
        if (graph.edgeSet().isEmpty()) {
            throw new RuntimeException("The graph could not be created");
        }
        long start = System.currentTimeMillis();
        ResultCollator.Condition<Walk> condition = getCondition(searchParameters, graph);

        // A missing history becomes an empty map, so no segment counts affect the finder.
        Map<Segment, Integer> historyMap = history == null ? new HashMap<>() : history.getHistory();
        // The finish is the graph vertex nearest CommonLocations.OUR_HOUSE when finishing at home
        // is set; otherwise the walk loops back to the start.
        WalkFinder finder = new TimedDepthFirstWalkFinder(startLocation,
                searchParameters.isFinishAtHome() ? DepthFirstWalkFinder.findNearestLocation(graph, CommonLocations.OUR_HOUSE)
                        : startLocation, // Finish Location
                graph,
                DEFAULT_TIMEOUT, historyMap, threshold);
        RandomWalkChooser walks = new RandomWalkChooser();
        if (condition != null) {
            walks.addCondition(condition);
        }
        // The finder fills the chooser with walks whose lengths fall between the minimum and
        // maximum from the search parameters.
        finder.getWalks(searchParameters.getMinLength(), searchParameters.getMaxLength(), walks);
        System.out.println("Time taken is " + (System.currentTimeMillis() - start));
        System.out.println("Total number of walks is " + walks.getTotalSize());
        return walks;
    }

    /**
     * Returns null, which findWalks treats as no filtering condition for the chooser.
     */
    private ResultCollator.Condition<Walk> getCondition(SearchParameters searchParameters, Graph<Location, Street> graph) {
        return null;
    }

    /**
     * Computes metrics for every found walk, then picks by rank one walk at a time until
     * numberToSelect are chosen; each chosen walk's OpenStreetMap ids go into previousWalks, which
     * the selector receives on later picks.
     */
    private List<Walk> chooseRandomWalks(WalkChooser walks, PersistentUserHistory history, List<String> previousWalk, int numberToSelect) {
        List<Walk> chosenWalks = new ArrayList<>();
        List<WalkMetrics> walkMetrics = new ArrayList<>();
        for (Walk walk : walks.getAllWalks()) {
            walkMetrics.add(new WalkMetrics(walk));
        }

        Set<String> previousWalks = new HashSet<>();
        if (previousWalk != null) {
            previousWalks.addAll(previousWalk);
        }
        while (chosenWalks.size() < numberToSelect) {
            SimplePercentageSelector selector = new SimplePercentageSelector();
            final Walk walk = selector.selectWalkByRank(walkMetrics, threshold, history, previousWalks);
            chosenWalks.add(walk);
            previousWalks.addAll(walk.getOpenStreetMapIDs());
        }
        return chosenWalks;
    }

    /**
     * Built fresh from the tab's distance field and the two checkboxes; the caller sets the start
     * location afterwards.
     */
    private SearchParameters getSearchParameters(SearchParameters previousSearch) {
        SearchParameters result = new SearchParameters();

        int distance = Integer.parseInt(distanceField.getText());
        result.setLength(distance);
        result.setCycling(cyclingCheckBox.isSelected());
        result.setNightTime(nightTimeCheckBox.isSelected());
        return result;
    }

    private SearchGraphParameters getSearchGraphParameters(SearchParameters searchParameters) {
        // An A-to-B search passes both start and end coordinates, longitude before latitude;
        // otherwise the end coordinates are passed as 0, 0.
        if (searchParameters.isAToB()) {
            return new SearchGraphParameters(searchParameters.getStartLocation().getLongitude(), searchParameters.getStartLocation().getLatitude(),
                    searchParameters.getLength(), searchParameters.isCycling(), searchParameters.isNightTime(), searchParameters.getEndLocation().getLongitude(),
                    searchParameters.getEndLocation().getLatitude());
        }
        return new SearchGraphParameters(searchParameters.getLongitude(), searchParameters.getLatitude(), searchParameters.getLength(),
                searchParameters.isCycling(), searchParameters.isNightTime(), 0, 0);
    }
}
