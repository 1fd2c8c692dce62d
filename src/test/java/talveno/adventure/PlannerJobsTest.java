/*
 * Drives one shared planner through its menus, dialogs, map mouse events and coordinate list. The
 * planner is started once, with preferences that point at a temporary folder. Each job is checked
 * by what it leaves behind: the window title, files written, clipboard text, painted pixels, chart
 * data or label text. Every step goes through PlannerGui, which waits up to a minute for
 * components and conditions on the Swing event thread. The tests share the planner's state, so
 * several first reset what they rely on, such as the coordinate list, a layer box or the map view.
 * The exit test runs main in a separate JVM because exiting ends the process.
 */
package talveno.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static talveno.adventure.PlannerGui.*;

import java.awt.*;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;

import javax.swing.*;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import talveno.adventure.CoordinateListService.CoordinateColour;
import talveno.adventure.CoordinateListService.DisplayedCoordinate;
import talveno.adventure.events.ErrorEvent;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.NavigationLocation;

/** The planner's jobs through its menus, dialogs and map, built as AdventureBootstrap builds it. */
class PlannerJobsTest {
    /**
     * Set once in startPlanner and used by every test; dir also receives the files that the tests
     * write and save.
     */
    private static API api;
    private static MapPanel map;
    private static File dir;

    @BeforeAll
    static void startPlanner() throws Exception {
        // Preferences are written before start, so the planner opens with this data and save
        // folder, a view at zoom 14 and the distance scale off.
        dir = Files.createTempDirectory("planner").toFile();
        UserPreferencesService preferences = new UserPreferencesService();
        preferences.setApplicationDataFolder(dir.getPath());
        preferences.setSaveFolder(dir);
        preferences.setLastLocation(new NavigationLocation(-33.78, 150.97, 14));
        // Starting with the scale hidden lets the Distance Scale item turn it on, so its black
        // pixels can be looked for.
        preferences.setShowDistanceScale(false);
        api = start();
        map = api.getMapPanel();
    }

    @Test
    void startsWithMenusMapAndTabs() {
        assertTrue(title().startsWith("Adventure Plan 1.0-SNAPSHOT - "), title());
        // The first tabbed pane found must have Elevation as its first tab, with Coordinates and
        // Elevation Limits further along.
        JTabbedPane tabs = find(JTabbedPane.class, t -> true);
        assertEquals("Elevation", tabs.getTitleAt(0));
        assertTrue(tabs.indexOfTab("Coordinates") > 0 && tabs.indexOfTab("Elevation Limits") > 0);
    }

    @Test
    void savesStartsNewAndReopensAdventures() {
        File file = new File(dir, "trip.adv");
        click(menuBar(), "Save as...");
        choose(file);
        // Waits for both the file on disk and a title that names it.
        waitFor(() -> file.exists() && title().endsWith(" - trip.adv"));
        click(menuBar(), "New Adventure");
        waitFor(() -> title().endsWith(" - New Adventure"));
        // The saved file's absolute path shows up as a menu item, and clicking it reopens the
        // file.
        click(menuBar(), file.getAbsolutePath());
        waitFor(() -> title().endsWith(" - trip.adv"));
    }

    /** Exit ends the program, so it runs in a planner of its own (main below). */
    @Test
    void exitKeepsTheMapView() throws Exception {
        // The child JVM uses the same preferences root, so the prefs.xml it writes can be read
        // here.
        String settings = System.getProperty("java.util.prefs.userRoot");
        Process planner = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Djava.util.prefs.userRoot=" + settings,
                PlannerJobsTest.class.getName()).inheritIO().start();
        // An exit code of 0 shows that Exit Application ended the process.
        assertEquals(0, planner.waitFor());
        // Zoom 6 plus one zoomIn gives 7, so finding 7 in the stored preferences shows the view
        // was saved on exit.
        assertTrue(Files.readString(new File(settings, ".java/.userPrefs/talveno/adventure/prefs.xml").toPath())
                .contains("\"LastLocation_Zoom\" value=\"7\""));
    }

    public static void main(String[] args) throws Exception {
        // Stored before start, so the child planner opens at zoom 6.
        new UserPreferencesService().setLastLocation(new NavigationLocation(-33.78, 150.97, 6));
        api = start(args);
        onEdt(() -> api.getMapPanel().zoomIn());
        click(menuBar(), "Exit Application");
        // Keeps main from returning while Exit Application ends the JVM.
        Thread.sleep(60_000);
    }

    @Test
    void showsErrorsInADialog() {
        // The exception's message appears in an option pane, which answer finds by that message
        // and closes with OK.
        api.events().postEvent(new ErrorEvent(new IllegalStateException("No tiles")));
        answer("No tiles", null);
    }

    @Test
    void zoomsShowsRefreshesLayersAndTheDistanceScale() throws Exception {
        int zoom = map.getNavigationLocation().getZoom();
        click(button("+"));
        // Waits for the zoom to rise by exactly one step from the zoom read before the click.
        waitFor(() -> map.getNavigationLocation().getZoom() == zoom + 1);
        AbstractButton topo = button("NSW Topo");
        onEdt(() -> topo.setSelected(true)); // it may be ticked from an earlier run
        File tiles = new File(dir, "mapcache/osmdata/nswtopotiles");
        // unchanged[0] counts successive polls that saw the same number of tile files, and
        // unchanged[1] holds the last count; the -1 means the first poll never matches.
        int[] unchanged = {0, -1};
        waitFor(() -> {
            int count = pngs(tiles).size();
            unchanged[0] = count == unchanged[1] ? unchanged[0] + 1 : 0;
            unchanged[1] = count;
            // At 100 ms between polls, ten matches in a row mean the count has held for about a
            // second.
            return count > 0 && unchanged[0] == 10; // all fetched
        });
        // Modification times are set to zero so that any tile rewritten by a refresh shows a later
        // time.
        pngs(tiles).forEach(tile -> tile.setLastModified(0));
        JMenuItem refresh = item(menuBar(), "Refresh Maps on screen");
        // Refresh is clicked on every poll until at least one tile file has been rewritten.
        waitFor(() -> {
            refresh.doClick();
            return pngs(tiles).stream().anyMatch(tile -> tile.lastModified() > 0);
        });
        click(menuBar(), "Distance Scale");
        // The pixel 30 from the left and 20 above the bottom turning black is taken as the scale
        // being shown.
        waitFor(() -> paintMap().getRGB(30, map.getHeight() - 20) == Color.BLACK.getRGB());
    }

    @Test
    void goesToCopiesBookmarksAndSelectsCoordinates() throws Exception {
        click(menuBar(), "Goto Coordinate..");
        // The answer is typed as "latitude,longitude" text.
        answer(null, "-33.85,151.05");
        waitFor(() -> map.getBoundingBox().contains(new CoordinateImpl(-33.85, 151.05)));

        // The right press at 100,100 records the coordinate that the popup's items act on.
        Coordinate clicked = mouse(MouseEvent.MOUSE_PRESSED, 100, 100, InputEvent.BUTTON3_DOWN_MASK);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a decimal comma: the copy still reads as Goto's "latitude,longitude"
        try {
            click(map.getComponentPopupMenu(), "Copy coordinates to clipboard");
            // The expected text is built with Locale.ROOT, so the copy must use a dot as decimal
            // separator even under the German default.
            waitFor(() -> String.format(Locale.ROOT, "%f,%f", clicked.getLatitude(), clicked.getLongitude())
                    .equals(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)));
        } finally {
            // Restored so that later tests run in the original locale.
            Locale.setDefault(locale);
        }
        click(map.getComponentPopupMenu(), "Add Bookmark...");
        answer(null, "Saddle");
        // Zooming out first lets the check below see Goto Bookmark bring back a closer zoom.
        onEdt(() -> map.zoomOut());
        int zoomedOut = map.getNavigationLocation().getZoom();
        click(menuBar(), "Goto Bookmark...");
        // With no input, answer picks the first choice the pane offers.
        answer(null, null);
        waitFor(() -> map.getBoundingBox().contains(clicked) && map.getNavigationLocation().getZoom() > zoomedOut);

        // Route edit mode is switched off before the ctrl-drag.
        api.ui().setRouteEditMode(false);
        mouse(MouseEvent.MOUSE_PRESSED, 50, 50, InputEvent.CTRL_DOWN_MASK);
        mouse(MouseEvent.MOUSE_DRAGGED, 150, 150, InputEvent.CTRL_DOWN_MASK);
        mouse(MouseEvent.MOUSE_RELEASED, 150, 150, InputEvent.CTRL_DOWN_MASK);
        // The drag from 50,50 to 150,150 must take in the pixel 100,100 between them.
        assertTrue(api.ui().getRectangularSelection().contains(map.getCoordinate(100, 100)));
    }

    @Test
    void showsDetailsUnderTheMouse() {
        mouse(MouseEvent.MOUSE_MOVED, 120, 80, 0);
        find(JLabel.class, l -> String.valueOf(l.getText()).startsWith("lat: -33."));
        // The altitude label may show a dash or whole metres, because the height under the mouse
        // may not be known yet.
        find(JLabel.class, l -> String.valueOf(l.getText()).matches("altitude: (-|\\d+m)"));
    }

    @Test
    void chartsTheElevationOfAnImportedRoute() throws Exception {
        // Three track points; the third lies a whole degree east of the second.
        File gpx = write("walk.gpx", "<gpx><trk><name>Ridge</name><trkseg><trkpt lat='-33.80' lon='151.00'/>"
                + "<trkpt lat='-33.81' lon='151.01'/><trkpt lat='-33.81' lon='152.01'/></trkseg></trk></gpx>");
        click(menuBar(), "Import GPX...");
        choose(gpx);
        api.ui().selectTab("Elevation");
        // Waits for a chart whose plot area has been laid out, so the mouse position below falls
        // inside it.
        ChartPanel chart = find(ChartPanel.class, c -> c.getChart() != null && c.getScreenDataArea().getWidth() > 0);
        assertEquals("Ridge", api.ui().getSelectedRoute().getName());
        find(JLabel.class, l -> "km".equals(l.getText()) && !l.getVisibleRect().isEmpty());
        Rectangle area = chart.getScreenDataArea().getBounds();
        // A move over the centre of the plot area must set the moused-over route position.
        onEdt(() -> chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_MOVED, 0, 0,
                (int) area.getCenterX(), (int) area.getCenterY(), 0, false)));
        assertNotNull(api.ui().getMousedOverRoutePosition());
        // The last point, in a sea tile that has no SRTM data, is left out rather than plotted at -1.
        XYDataset data = chart.getChart().getXYPlot().getDataset();
        assertTrue(IntStream.range(0, data.getItemCount(0)).allMatch(i -> data.getYValue(0, i) >= 0));
    }

    /** Inside the USA the global satellite box is hidden and unticked, so the USA boxes pick the map. */
    @Test
    void unticksTheHiddenGlobalSatelliteBoxInTheUsa() {
        // The view is kept so the map can be put back afterwards, because the tests share the
        // planner.
        NavigationLocation view = map.getNavigationLocation();
        Coordinate centre = onEdt(() -> map.getCoordinate(map.getWidth() / 2, map.getHeight() / 2));
        AbstractButton satellite = button("NSW Satellite");
        // Ticked first, so the result shows that the box was cleared rather than never set.
        onEdt(() -> satellite.setSelected(true));
        show(new CoordinateImpl(39.0, -98.0));
        waitFor(() -> !satellite.isVisible());
        // Read before scrolling back, and asserted only after the view is restored, so a failure
        // still leaves the map where it was.
        boolean ticked = satellite.isSelected();
        onEdt(() -> map.scrollToCentreCoordinate(centre, view.getZoom()));
        assertFalse(ticked);
    }

    @Test
    void paintsElevationLimits() {
        api.ui().selectTab("Elevation Limits");
        click(button("Enabled"));
        JSlider slider = find(JSlider.class, s -> true);
        // With the slider at 0, the map's top-left pixel is expected to paint red.
        onEdt(() -> slider.setValue(0));
        waitFor(() -> paintMap().getRGB(0, 0) == Color.RED.getRGB());
    }

    @Test
    void addsImportsAndExportsCoordinateLists() throws Exception {
        importCsv("Lat,Lng,Climbed,Name\n-33.80,151.00,yes,Alpha\n");
        // The right press at 60,60 sets the point that Add Coordinate to list adds.
        mouse(MouseEvent.MOUSE_PRESSED, 60, 60, InputEvent.BUTTON3_DOWN_MASK);
        click(map.getComponentPopupMenu(), "Add Coordinate to list");
        // One imported row plus one added row.
        waitFor(() -> api.coordinateList().getLocations().size() == 2);
        File csv = new File(dir, "out.csv");
        File gpx = new File(dir, "out.gpx");
        click(button("Save CSV"));
        choose(csv);
        click(button("Save GPX"));
        choose(gpx);
        // The CSV holds a header and two rows, which makes three lines, and the GPX keeps the
        // imported name Alpha.
        waitFor(() -> Files.readAllLines(csv.toPath()).size() == 3 && Files.readString(gpx.toPath()).contains("Alpha"));
    }

    /** The value column is Elevation, else column 2; a file without a header has no labels, an empty Elevation cell labels with SRTM. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "Lat,Lng,Climbed,Name;-33.80,151.00,yes,Alpha;-33.81,151.01,no,Beta | Alpha | HIGH",
            "Lat,Lng,Name,Elevation;-33.80,151.00,Alpha,900;-33.81,151.01,Beta,100 | 900 Alpha | HIGH",
            "-33.80,151.00,Alpha;-33.81,151.01,Beta | '' | MEDIUM",
            "Lat,Lng,Name,Elevation;-33.80,151.00,Alpha,;-33.81,151.01,Beta,100 | Alpha | LOW"})
    void importsCsvHeaders(String lines, String label, CoordinateColour colour) throws Exception {
        // Rows are joined with ';' to fit one CsvSource argument and are split back into lines
        // here.
        importCsv(lines.replace(';', '\n'));
        DisplayedCoordinate first = api.coordinateList().getLocations().get(0);
        // Labels are checked by their end, since a value may lead the name, as in 900 Alpha.
        assertTrue(first.getLabel().endsWith(label));
        // The first row's colour comes from its value against the other row's, so with Elevation
        // 900 against 100, Alpha gets HIGH.
        assertEquals(colour, first.coordinateColour);
    }

    /** A list opened after an ascending sort of the last one is coloured by its own value column. */
    @Test
    void opensAListUnsortedAfterASort() throws Exception {
        importCsv("Lat,Lng,Name,Elevation\n-33.80,151.00,Alpha,910\n-33.81,151.01,Beta,120\n");
        JTable table = find(JTable.class, t -> t.getRowCount() == 2);
        // The column is looked up by header text and converted to a model index for the row
        // sorter.
        int elevation = table.getColumn("Elevation").getModelIndex();
        // Two toggles on the Elevation column take its sort order through two states before the
        // next list opens.
        onEdt(() -> table.getRowSorter().toggleSortOrder(elevation));
        onEdt(() -> table.getRowSorter().toggleSortOrder(elevation));
        importCsv("lat,lng,Score,Name\n-33.80,151.00,10,Alpha\n-33.81,151.01,90,Charlie\n");
        // Alpha's score of 10 against Charlie's 90 gives LOW, so the new list is coloured by its
        // own Score column.
        assertEquals(CoordinateColour.LOW, api.coordinateList().getLocations().get(0).coordinateColour);
    }

    private static void importCsv(String text) throws Exception {
        // nanoTime makes every imported file name new.
        File file = write("list" + System.nanoTime() + ".csv", text);
        // Cleared first, so the wait below ends only once the new rows are in.
        onEdt(() -> api.coordinateList().clear(List.of()));
        api.ui().selectTab("Coordinates");
        click(button("Open CSV"));
        choose(file);
        waitFor(() -> !api.coordinateList().getLocations().isEmpty());
    }

    private static List<File> pngs(File folder) throws Exception {
        // try-with-resources closes the directory stream that Files.walk opens.
        try (var files = Files.walk(folder.toPath())) {
            return files.map(Path::toFile).filter(f -> f.getName().endsWith(".png")).toList();
        }
    }

    private static File write(String name, String text) throws Exception {
        return Files.writeString(new File(dir, name).toPath(), text).toFile();
    }

    private static String title() {
        return api.ui().getTopLevelWindow().getTitle();
    }

    /** A right press opens the map's popup menu, closed again. */
    private static Coordinate mouse(int id, int x, int y, int modifiers) {
        PlannerGui.mouse(id, x, y, modifiers);
        // The popup is hidden straight after the press so it does not cover later clicks, while
        // its trigger coordinate can still be read.
        onEdt(() -> map.getComponentPopupMenu().setVisible(false));
        return map.getPopupMenuTriggerCoordinate();
    }
}
