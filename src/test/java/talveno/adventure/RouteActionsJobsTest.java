/*
 * Drives the running planner through its route table popup, menu bar, profile combo box and map
 * panel, with the PlannerGui helpers doing the clicking and the waiting. One planner is started
 * before all tests and shared by them, over a temporary data folder, the walking profile and a
 * fixed last location. Each test therefore starts from the routes and settings the previous one
 * left, so the helpers look routes up again by name or by index on each use. Routes come in
 * through importGpx, which writes a diagonal track file and imports it from the menu. edges reads
 * a route's compiled walk as its list of streets.
 */
package talveno.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static talveno.adventure.PlannerGui.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import talveno.adventure.client.RouteTable;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.mappanel.NavigationLocation;

/**
 * The route actions, GPX import and export, routing profile, points of interest and the distance
 * measure in the running planner, against the stand-in's streets near -33.80, 151.00 (run under xvfb-run).
 */
class RouteActionsJobsTest {
    private static API api;
    private static File dir;
    /**
     * The route table of the UI; helpers select its rows, read route names from column 1 and open
     * its popup menu.
     */
    private static RouteTable table;

    @BeforeAll
    static void startPlanner() throws Exception {
        // Data and save folders point at a fresh temporary directory, so tile caches, exported GPX
        // files and file dialogs all work inside it.
        dir = Files.createTempDirectory("actions").toFile();
        UserPreferencesService preferences = new UserPreferencesService();
        preferences.setApplicationDataFolder(dir.getPath());
        preferences.setSaveFolder(dir);
        // The profile and view are stored before start, so the planner opens walking, at zoom 16,
        // over the test streets.
        preferences.setMostRecentMobilityType(MobilityType.WALKING);
        preferences.setLastLocation(new NavigationLocation(-33.7965, 150.995, 16));
        api = start();
        table = api.ui().getRouteTable();
        // A route exists before any test runs, so imported routes are added beside it; the second
        // test uses it as the empty first route.
        click(button("Add new Route"));
        waitFor(() -> api.getAdventure().getRoutes().size() == 1);
        // Waits until the SRTM service gives a height above -1000 at the area's centre, so
        // imported tracks are compiled with heights loaded.
        waitFor(() -> api.elevations().getElevationServiceSRTM().getElevation(new CoordinateImpl(-33.8, 151.0)) > -1000);
    }

    @AfterAll
    static void closePlanner() {
        close(api);
    }

    @Test
    void importsReversesSplitsAndExportsGpx() throws Exception {
        // The 25 points start at -33.796, 150.996 and step -0.0004 in latitude and +0.0006 in
        // longitude; they are matched to three streets, and the waypoint becomes a labelled
        // location.
        Route track = importGpx("Long", 25, "<wpt lat=\"-33.799\" lon=\"150.999\"><name>Lookout</name></wpt>");
        assertEquals(3, edges(track).size());
        assertTrue(api.coordinateList().getLocations().stream().anyMatch(l -> "Lookout".equals(l.getLabel())));
        // Importing also moves the map so that the imported area is in view.
        waitFor(() -> api.getMapPanel().getBoundingBox().contains(new CoordinateImpl(-33.798, 150.999)));

        // The imported track is one way in the street graph and is still walked back.
        select(track);
        action("Create Reverse of Route");
        Route reverse = route("Reverse of Long");
        // The reverse walk must start at the vertex where the track's last street ends.
        assertEquals(edges(track).getLast().getEnd(), reverse.getWalkCompiler().getWalk().getStartVertex());

        // The chart's "Split Route" splits at the position moused before the popup opened.
        select(track);
        api.ui().selectTab("Elevation");
        ChartPanel chart = find(ChartPanel.class, c -> c.getChart() != null && c.getScreenDataArea().getWidth() > 0);
        // x lies three quarters across the plot's data area and y halfway down the chart; a data
        // area starting at 50 and 400 wide gives x = 50 + 300 = 350.
        int x = (int) (chart.getScreenDataArea().getX() + chart.getScreenDataArea().getWidth() * 3 / 4), y = chart.getHeight() / 2;
        // The exit event comes after the press, so the split must use the position kept from the
        // move, not the mouse position when the item is clicked.
        onEdt(() -> {
            chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
            chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
            chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_EXITED, 0, 0, x, y, 0, false));
        });
        click(chart.getPopupMenu(), "Split Route");
        List<Street> first = edges(route("Long #1")), second = edges(route("Long #2"));
        assertFalse(first.isEmpty());
        // The two halves joined give back the original streets in order, and the first half is not
        // empty, so the split fell inside the track.
        assertEquals(edges(track), java.util.stream.Stream.concat(first.stream(), second.stream()).toList());

        select(track);
        File one = new File(dir, "one.gpx"), all = new File(dir, "all.gpx"), folder = new File(dir, "each");
        action("Save as GPX");
        choose(one);
        waitFor(one::exists);
        String text = Files.readString(one.toPath());
        // Single-route export holds only the selected track and its waypoint; the reverse route's
        // name must not appear.
        assertTrue(text.contains("<name>Long</name>") && text.contains("Lookout") && !text.contains("Reverse"), text);
        action("Save All Routes as GPX file...");
        choose(all);
        waitFor(all::exists);
        // Exporting all routes to one file includes the split halves.
        assertTrue(Files.readString(all.toPath()).contains("<name>Long #2</name>"));
        // Folder export writes one file per route, named after the route.
        assertTrue(folder.mkdir());
        action("Save All Routes as GPX files...");
        choose(folder);
        waitFor(() -> new File(folder, "Long #2.gpx").exists());
        // Unlike the single-route export, the per-route file for Long does not carry the Lookout
        // waypoint.
        assertFalse(Files.readString(new File(folder, "Long.gpx").toPath()).contains("Lookout"));
    }

    @Test
    void filtersViewsRenamesMovesAndDeletesRoutes() throws Exception {
        // Ridge has 12 points from the same start as Long; the route added at startup is still
        // first in the list and has no streets.
        Route ride = importGpx("Ridge", 12, "");
        Route empty = api.getAdventure().getRoutes().getFirst();
        // Day and night filters show for cycling; an empty route counts as a night ride.
        profile("Cycling Adventure");
        // Choosing Cycling Adventure sets the adventure's mobility to mountain bike.
        assertEquals(MobilityType.MOUNTAIN_BIKE, api.getAdventure().getMobilityType());
        // The first click keeps Ridge listed and hides the empty route; the second click lists the
        // empty route again.
        click(button("Show Night Rides"));
        waitFor(() -> shown(ride) && !shown(empty));
        click(button("Show Night Rides"));
        waitFor(() -> shown(empty));
        // Back to walking, so later tests find the profile set at startup.
        profile("Walking Adventure");

        select(ride);
        // Moving the view far away first makes View Route's effect visible: the map must come back
        // around the end of Ridge's first street.
        show(new CoordinateImpl(-33.7, 150.8));
        action("View Route");
        waitFor(() -> api.getMapPanel().getBoundingBox().contains(edges(ride).getFirst().getEnd()));

        action("Rename Route");
        // Renaming opens an editor in the table; stopping the editor on the event thread commits
        // the text as the route's name.
        waitFor(() -> table.isEditing());
        onEdt(() -> {
            ((JTextField) table.getEditorComponent()).setText("Dawn");
            table.getCellEditor().stopCellEditing();
        });
        assertEquals("Dawn", ride.getName());

        // row is read on the event thread; Move Up and then Move Down must each shift the route by
        // one place in the adventure's list and keep it selected.
        int row = onEdt(() -> table.getSelectedRow());
        action("Move Up");
        waitFor(() -> api.getAdventure().getRoutes().indexOf(ride) == row - 1 && table.getSelectedRoute() == ride);
        action("Move Down");
        waitFor(() -> api.getAdventure().getRoutes().indexOf(ride) == row && table.getSelectedRoute() == ride);

        action("Delete Route");
        confirm("Delete Route \"Dawn\". Are you sure?");
        // After the delete the selection moves to the row above.
        waitFor(() -> !api.getAdventure().getRoutes().contains(ride) && table.getSelectedRow() == row - 1);
        action("Delete All Routes");
        confirm("Delete ALL Routes. Are you sure?");
        // Deleting all routes leaves one fresh route named New Route, not an empty list.
        waitFor(() -> api.getAdventure().getRoutes().size() == 1 && "New Route".equals(api.getAdventure().getRoutes().getFirst().getName()));
    }

    @Test
    void choosesProfileSplitsStreetsShowsPointsOfInterestAndMeasures() throws Exception {
        // The street map is held before any change so that its graph can be checked after the
        // split.
        StreetMap streets = api.getAdventure().getStreetMap();
        Street creek = street("Tallow Creek"), trunk = street("Old Northern Highway");
        double quickest = weight(trunk);
        click(button("Quietest"));
        // Switching the algorithm re-weights the graph, so the trunk road's weight must change
        // from its quickest value.
        waitFor(() -> api.getAdventure().getAlgorithm() == AlgorithmType.QUIETEST && weight(trunk) != quickest);
        double quietest = weight(trunk);
        profile("Driving Adventure");
        // Changing the profile re-weights the graph too.
        waitFor(() -> weight(trunk) != quietest);
        profile("Walking Adventure");
        click(button("Quickest"));
        // Under quickest walking the creek weighs Double.MAX_VALUE until Include Waterways is
        // ticked; the second click unticks it again.
        assertEquals(Double.MAX_VALUE, weight(creek));
        click(menuBar(), "Include Waterways");
        waitFor(() -> weight(creek) < Double.MAX_VALUE);
        click(menuBar(), "Include Waterways");

        Street gully = street("Gully Walk");
        Location middle = gully.getAllLocations().get(1);
        // Right-pressing on the street's second location and choosing Split street makes that
        // location a graph vertex where at least two streets meet.
        mouse(MouseEvent.MOUSE_PRESSED, middle, InputEvent.BUTTON3_DOWN_MASK);
        click(api.getMapPanel().getComponentPopupMenu(), "Split street");
        waitFor(() -> streets.getGraph().containsVertex(middle) && streets.getGraph().edgesOf(middle).size() >= 2);

        // The ticked category is drawn with its name beside the cafe.
        api.ui().selectTab("Points of Interest");
        Coordinate cafe = new CoordinateImpl(-33.8008, 151.0058);
        show(cafe);
        BufferedImage before = paintMap();
        click(button("Cafe"));
        // More than 30 sampled pixels must change once the category is ticked; the second click
        // unticks it for later tests.
        waitFor(() -> changed(before, paintMap()) > 30);
        click(button("Cafe"));

        // The line runs from the right-clicked point to the mouse until Escape.
        Coordinate to = new CoordinateImpl(-33.8050, 151.0085);
        mouse(MouseEvent.MOUSE_PRESSED, new CoordinateImpl(-33.7985, 151.0045), InputEvent.BUTTON3_DOWN_MASK);
        mouse(MouseEvent.MOUSE_MOVED, to, 0);
        BufferedImage plain = paintMap();
        click(api.getMapPanel().getComponentPopupMenu(), "Distance from here...");
        // The move is sent again on each check, so the line is drawn to the target once measuring
        // has begun; more than 100 samples must differ.
        waitFor(() -> {
            mouse(MouseEvent.MOUSE_MOVED, to, 0);
            return changed(plain, paintMap()) > 100;
        });
        // Clearing through the map's distance.clear action must bring the painting back exactly to
        // the plain image.
        onEdt(() -> api.getMapPanel().getActionMap().get("distance.clear").actionPerformed(null));
        assertEquals(0, changed(plain, paintMap()));
    }

    /**
     * Writes a GPX 1.1 file with the given waypoint markup and a track of the given number of
     * points, point 2 being -33.79680, 150.99720, imports it from the menu and waits for the route
     * with that name.
     */
    private static Route importGpx(String name, int points, String waypoints) throws Exception {
        StringBuilder track = new StringBuilder();
        for (int i = 0; i < points; i++) {
            track.append(String.format("<trkpt lat=\"%.5f\" lon=\"%.5f\"/>", -33.796 - 0.0004 * i, 150.996 + 0.0006 * i));
        }
        File file = new File(dir, name + "-in.gpx");
        Files.writeString(file.toPath(), "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">" + waypoints
                + "<trk><name>" + name + "</name><trkseg>" + track + "</trkseg></trk></gpx>");
        click(menuBar(), "Import GPX...");
        choose(file);
        return route(name);
    }

    /**
     * Waits until a route with that name exists, then returns the first such route, read on the
     * event thread; with duplicate names the earliest in the list wins.
     */
    private static Route route(String name) {
        waitFor(() -> api.getAdventure().getRoutes().stream().anyMatch(r -> name.equals(r.getName())));
        return onEdt(() -> api.getAdventure().getRoutes().stream().filter(r -> name.equals(r.getName())).findFirst().get());
    }

    private static List<Street> edges(Route route) {
        return route.getWalkCompiler().getWalk().getEdgeList();
    }

    /**
     * The first street in the OSM graph with exactly that name; get() throws if there is none.
     */
    private static Street street(String name) {
        return onEdt(() -> api.getAdventure().getOsmGraph().edgeSet().stream().filter(s -> name.equals(s.getName())).findFirst().get());
    }

    /**
     * The graph's current weight for the street, which follows the algorithm, the profile and the
     * waterways setting.
     */
    private static double weight(Street street) {
        return api.getAdventure().getOsmGraph().getEdgeWeight(street);
    }

    /**
     * Selects the table row at the route's index in the adventure's list, then waits until the UI
     * reports that route as selected.
     */
    private static void select(Route route) {
        onEdt(() -> table.selectRow(api.getAdventure().getRoutes().indexOf(route)));
        waitFor(() -> api.ui().getSelectedRoute() == route);
    }

    /**
     * True if any table row shows the route's name in column 1; a route hidden by a filter has no
     * row.
     */
    private static boolean shown(Route route) {
        for (int row = 0; row < table.getRowCount(); row++) {
            if (route.getName().equals(table.getValueAt(row, 1))) return true;
        }
        return false;
    }

    private static void action(String name) {
        click(table.getComponentPopupMenu(), name);
    }

    @SuppressWarnings("unchecked")
    private static void profile(String mobility) {
        JComboBox<String> box = find(JComboBox.class, b -> true);
        onEdt(() -> box.setSelectedItem(mobility));
    }

    /** The delete dialogs return the index of the option chosen. */
    private static void confirm(String message) {
        // The dialog is found by its exact message, so any other wording fails the lookup.
        JOptionPane pane = find(JOptionPane.class, p -> message.equals(p.getMessage()));
        onEdt(() -> pane.setValue("OK"));
    }

    /**
     * Compares every second column and row, so only a quarter of the pixels are sampled; 30
     * differing samples stand for about 120 changed pixels. b must be at least as large as a.
     */
    private static int changed(BufferedImage a, BufferedImage b) {
        int count = 0;
        for (int x = 0; x < a.getWidth(); x += 2) {
            for (int y = 0; y < a.getHeight(); y += 2) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) count++;
            }
        }
        return count;
    }
}
