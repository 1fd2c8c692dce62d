package talveno.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import talveno.StandIn;
import talveno.adventure.client.ConfigPanel;
import talveno.osm.CoordinateImpl;
import talveno.osm.mapfetch.MapBuilder;
import talveno.osm.mapfetch.OSMXMLParser;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.Point;

/**
 * The Search menu items and the Freight Trains tab of the planner that AdventureBootstrap builds,
 * over the stand-in's OSM data and against the stand-in server. It needs a display (xvfb-run).
 */
class SearchAndFreightTrainsTest {
    private static API api;
    private static MapPanel map;

    @BeforeAll
    static void startPlanner() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the planner needs a display, e.g. xvfb-run");
        StandIn.ensureRunning();
        UserPreferencesService preferences = new UserPreferencesService();
        preferences.setApplicationDataFolder(Files.createTempDirectory("search").toString());
        api = new AdventureBootstrap().create(new String[0]);
        api.start();
        map = api.getMapPanel();
        waitFor(() -> map.isShowing() && map.getWidth() > 0);
        OSMXMLParser parser = new OSMXMLParser();
        try (InputStream in = Files.newInputStream(Path.of("stubs/standin-osm.xml"))) {
            parser.addToGraph(in);
        }
        MapBuilder builder = new MapBuilder(parser);
        StreetMap streetMap = new StreetMap(builder.createCompletedGraph(), AdventureModelTest.HEIGHTS,
                parser.getAllLocations(), List.of());
        api.getAdventureSource().setAdventure(new Adventure(streetMap, MobilityType.WALKING, AlgorithmType.QUICKEST,
                false, new PointsOfInterest(parser.getAllLocations(), streetMap, builder.getNonGraphWays()), 15));
    }

    /** Leaves no window, and the alarm disabled, for the tests that start another planner. */
    @AfterAll
    static void closePlanner() {
        if (api != null) {
            setAlarm("0");
            api.getUserPreferencesService().getPreferences().remove("FreightTrainAlarm_Enabled");
            onEdt(() -> api.ui().getTopLevelWindow().dispose());
        }
    }

    @Test
    void searchesTheMapAndShowsTheResults() {
        CoordinateImpl cafe = new CoordinateImpl(-33.8008, 151.0058);
        search("Search", "wattle");
        JList<?> results = results();
        waitFor(() -> first(results).equals("Wattle Street") && results.getModel().getSize() == 3);
        assertTrue(ringed(cafe));
        search("Search", "no such name");
        find(JLabel.class, l -> "0 results for \"no such name\"".equals(l.getText()));
        search("Search", "wattle");
        waitFor(() -> results.getModel().getSize() == 3);
        search("Search", null);
        waitFor(() -> results.getModel().getSize() == 0);
        assertFalse(ringed(cafe));
    }

    @Test
    void searchesGlobally() {
        search("Search Globally", "ridge");
        JList<?> results = results();
        waitFor(() -> first(results).equals("Ridge Road Store, New South Wales, Australia"));
        assertEquals(3, results.getModel().getSize());
    }

    @Test
    void listsFreightTrains() {
        setAlarm("1");
        find(JLabel.class, l -> l.getText() != null && l.getText().startsWith("Last updated: "));
        assertEquals(3, api.coordinateList().getLocations().size());
        assertTrue(api.getUserPreferencesService().getPreferences().getBoolean("FreightTrainAlarm_Enabled", false));
    }

    private static void setAlarm(String enabled) {
        api.ui().selectTab("Freight Trains");
        ConfigPanel config = find(ConfigPanel.class, p -> true);
        AbstractButton update = find(AbstractButton.class, b -> "Update".equals(b.getText()));
        onEdt(() -> {
            config.setFieldValue("Enabled", enabled);
            config.setFieldValue("Update Interval in Seconds", "60");
            update.doClick();
        });
    }

    /** Opens the menu item's dialog and answers it; a null phrase cancels it. */
    private static void search(String menuItem, String phrase) {
        JMenuBar menuBar = find(JMenuBar.class, b -> true);
        JMenuItem item = onEdt(() -> item(menuBar, menuItem));
        SwingUtilities.invokeLater(item::doClick);
        JOptionPane pane = find(JOptionPane.class, p -> "Enter Search phrase".equals(p.getMessage()));
        onEdt(() -> {
            pane.setInputValue(phrase == null ? JOptionPane.UNINITIALIZED_VALUE : phrase);
            pane.setValue(phrase == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
        });
    }

    private static JList<?> results() {
        api.ui().selectTab("Search");
        return find(JList.class, l -> true);
    }

    private static String first(JList<?> results) {
        return results.getModel().getSize() == 0 ? "" : results.getModel().getElementAt(0).toString();
    }

    private static boolean ringed(CoordinateImpl coordinate) {
        BufferedImage image = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(() -> {
            map.scrollToCentreCoordinate(coordinate, 16);
            map.paint(image.createGraphics());
        });
        Point point = map.getPixelPoint(coordinate);
        for (int dx = -10; dx <= 10; dx++) {
            if (image.getRGB(point.getX() + dx, point.getY()) == Color.MAGENTA.getRGB()) return true;
        }
        return false;
    }

    private static JMenuItem item(MenuElement element, String text) {
        if (element instanceof JMenuItem item && text.equals(item.getText())) return item;
        for (MenuElement child : element.getSubElements()) {
            JMenuItem found = item(child, text);
            if (found != null) return found;
        }
        return null;
    }

    private static <T extends Component> T find(Class<T> type, Predicate<T> test) {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(() -> {
            Window frame = api.ui().getTopLevelWindow();
            for (Window window : frame.getOwnedWindows()) {
                if (find(window, type, test, found)) return true;
            }
            return find(frame, type, test, found);
        });
        return found.get();
    }

    private static <T extends Component> boolean find(Component component, Class<T> type, Predicate<T> test,
                                                      AtomicReference<T> found) {
        if (!component.isShowing()) return false;
        if (type.isInstance(component) && test.test(type.cast(component))) {
            found.set(type.cast(component));
            return true;
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                if (find(child, type, test, found)) return true;
            }
        }
        return false;
    }

    private static void waitFor(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void onEdt(Runnable runnable) {
        onEdt(() -> {
            runnable.run();
            return null;
        });
    }

    private static <T> T onEdt(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<>(callable);
        try {
            SwingUtilities.invokeAndWait(task);
            return task.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
