/*
 * Checks searching, the painting of point-of-interest icons and the freight-train tab in one
 * running planner. Setup starts the planner with its data folder in a temporary directory, parses
 * the local OSM XML file into a street graph and replaces the planner's adventure with one built
 * from that graph. The helpers answer the Search dialog by setting the option pane's value, read
 * the Search tab's list and compare single pixels painted at a coordinate. Teardown turns the
 * alarm back off and removes its preference before closing.
 */
package talveno.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static talveno.adventure.PlannerGui.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import talveno.adventure.client.ConfigPanel;
import talveno.osm.CoordinateImpl;
import talveno.osm.mapfetch.MapBuilder;
import talveno.osm.mapfetch.OSMXMLParser;
import talveno.osm.mappanel.Point;

/**
 * The Search menu items, the campsite and tap icons and the Freight Trains tab of the planner that
 * AdventureBootstrap builds, over the stand-in's OSM data and against the stand-in server. It needs
 * a display (xvfb-run).
 */
class SearchAndFreightTrainsTest {
    private static API api;

    @BeforeAll
    static void startPlanner() throws Exception {
        UserPreferencesService preferences = new UserPreferencesService();
        preferences.setApplicationDataFolder(Files.createTempDirectory("search").toString());
        api = start();
        OSMXMLParser parser = new OSMXMLParser();
        // The OSM file path is relative to the working directory.
        try (InputStream in = Files.newInputStream(Path.of("stubs/standin-osm.xml"))) {
            parser.addToGraph(in);
        }
        MapBuilder builder = new MapBuilder(parser);
        // Heights come from AdventureModelTest.HEIGHTS, and the last list passed is empty.
        StreetMap streetMap = new StreetMap(builder.createCompletedGraph(), AdventureModelTest.HEIGHTS,
                parser.getAllLocations(), List.of());
        api.getAdventureSource().setAdventure(new Adventure(streetMap, MobilityType.WALKING, AlgorithmType.QUICKEST,
                false, new PointsOfInterest(parser.getAllLocations(), streetMap, builder.getNonGraphWays()), 15));
    }

    /** Leaves no window, and the alarm disabled, for the tests that start another planner. */
    @AfterAll
    static void closePlanner() {
        // api is null if startup failed, and then there is nothing to close.
        if (api != null) {
            setAlarm("0");
            // The flag is stored as a preference, so it is removed, not just set off.
            api.getUserPreferencesService().getPreferences().remove("FreightTrainAlarm_Enabled");
            close(api);
        }
    }

    @Test
    void searchesTheMapAndShowsTheResults() {
        CoordinateImpl cafe = new CoordinateImpl(-33.8008, 151.0058);
        search("Search", "wattle");
        JList<?> results = results();
        // Three matches for wattle, with Wattle Street first.
        waitFor(() -> first(results).equals("Wattle Street") && results.getModel().getSize() == 3);
        // After the wattle search, a magenta ring lies within 10 pixels of the cafe's point.
        assertTrue(ringed(cafe));
        search("Search", "no such name");
        // A search with no match shows a label with the count and the phrase.
        find(JLabel.class, l -> "0 results for \"no such name\"".equals(l.getText()));
        search("Search", "wattle");
        waitFor(() -> results.getModel().getSize() == 3);
        // Cancelling the dialog empties the list and removes the ring.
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

    /** The Map Enhancements icons: campsites (green) from zoom 16 in, taps (blue) from zoom 17 in. */
    @Test
    void drawsCampsitesAndTapsFromTheirMinimumZoom() {
        CoordinateImpl campsite = new CoordinateImpl(-33.8057, 151.0125);
        CoordinateImpl tap = new CoordinateImpl(-33.8056, 151.0128);
        Color green = new Color(0, 128, 0), blue = new Color(0, 100, 255);
        // Campsite and then tap at zooms 15, 16 and 17; each check scrolls and repaints.
        assertEquals(List.of(false, false, true, false, true, true), List.of(drawn(campsite, 15, green),
                drawn(tap, 15, blue), drawn(campsite, 16, green), drawn(tap, 16, blue), drawn(campsite, 17, green),
                drawn(tap, 17, blue)));
    }

    @Test
    void listsFreightTrains() {
        setAlarm("1");
        // Enabling and updating shows a Last updated label, adds three train locations and stores
        // the enabled flag.
        find(JLabel.class, l -> l.getText() != null && l.getText().startsWith("Last updated: "));
        assertEquals(3, api.coordinateList().getLocations().size());
        assertTrue(api.getUserPreferencesService().getPreferences().getBoolean("FreightTrainAlarm_Enabled", false));
    }

    /**
     * Opens the Freight Trains tab and, on the event thread, sets Enabled and a 60-second
     * interval, then clicks Update.
     */
    private static void setAlarm(String enabled) {
        api.ui().selectTab("Freight Trains");
        ConfigPanel config = find(ConfigPanel.class, p -> true);
        AbstractButton update = button("Update");
        onEdt(() -> {
            config.setFieldValue("Enabled", enabled);
            config.setFieldValue("Update Interval in Seconds", "60");
            update.doClick();
        });
    }

    /** Opens the menu item's dialog and answers it; a null phrase cancels it. */
    private static void search(String menuItem, String phrase) {
        click(menuBar(), menuItem);
        JOptionPane pane = find(JOptionPane.class, p -> "Enter Search phrase".equals(p.getMessage()));
        onEdt(() -> {
            // A cancel sets UNINITIALIZED_VALUE as input and CANCEL_OPTION as value.
            pane.setInputValue(phrase == null ? JOptionPane.UNINITIALIZED_VALUE : phrase);
            pane.setValue(phrase == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
        });
    }

    private static JList<?> results() {
        api.ui().selectTab("Search");
        return find(JList.class, l -> true);
    }

    private static String first(JList<?> results) {
        // Gives empty text when there are no results, so a wait keeps polling instead of throwing.
        return results.getModel().getSize() == 0 ? "" : results.getModel().getElementAt(0).toString();
    }

    /**
     * Centres the map on the coordinate at that zoom, repaints, and compares the pixel there,
     * alpha included, with the colour.
     */
    private static boolean drawn(CoordinateImpl coordinate, int zoom, Color colour) {
        onEdt(() -> api.getMapPanel().scrollToCentreCoordinate(coordinate, zoom));
        BufferedImage image = paintMap();
        Point point = api.getMapPanel().getPixelPoint(coordinate);
        return image.getRGB(point.getX(), point.getY()) == colour.getRGB();
    }

    /**
     * Scans 21 pixels on the coordinate's row, from 10 left to 10 right, for pure magenta.
     */
    private static boolean ringed(CoordinateImpl coordinate) {
        show(coordinate);
        BufferedImage image = paintMap();
        Point point = api.getMapPanel().getPixelPoint(coordinate);
        for (int dx = -10; dx <= 10; dx++) {
            if (image.getRGB(point.getX() + dx, point.getY()) == Color.MAGENTA.getRGB()) return true;
        }
        return false;
    }
}
