/*
 * Exercises tile downloads, route drawing and editing, tile painting and adventure opening in one
 * running planner that all tests share. Setup adds a route, which downloads the first tile, and
 * registers a listener that gathers every ErrorEvent's exception into errors; two tests assert
 * that list is still empty. A click outside the loaded tiles, opening a saved file or refreshing
 * map data each builds a new Adventure, so tests hold the old one and wait until it is replaced
 * and the glass pane is hidden. Painting checks read the pixel at a coordinate through pixel, or
 * count bluish pixels.
 */
package talveno.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static talveno.adventure.PlannerGui.*;

import java.awt.Color;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.common.eventbus.Subscribe;

import talveno.adventure.events.ElevationsDownloadEvent;
import talveno.adventure.events.ErrorEvent;
import talveno.adventure.events.RouteTableSelectionEvent;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.Street;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.NavigationLocation;
import talveno.osm.mappanel.Point;
import talveno.osm.mapfetch.FileOSMTileCache;
import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * Map data, routes and their painters in the running planner, against the stand-in server's
 * made-up streets near -33.80, 151.00. It needs a display (run under xvfb-run).
 */
class RouteJobsTest {
    /**
     * The tile the setup's download must produce; tests compare tile lists and cache files against
     * it.
     */
    private static final SlippyTileNumber FIRST_TILE = new SlippyTileNumber(1883, 1228, 11);
    private static API api;
    private static MapPanel map;
    private static File dir;
    private static FileOSMTileCache cache;
    /**
     * Gathers error exceptions for the whole class, so an error in one test also fails the later
     * empty-list checks.
     */
    private static final List<Throwable> errors = new ArrayList<>();

    /** "Add new Route" on an empty map downloads the tile at the map's centre first. */
    @BeforeAll
    static void startPlannerAndAddARoute() throws Exception {
        dir = Files.createTempDirectory("routes").toFile();
        UserPreferencesService preferences = new UserPreferencesService();
        preferences.setApplicationDataFolder(dir.getPath());
        preferences.setSaveFolder(dir);
        preferences.setLastLocation(new NavigationLocation(-33.7965, 150.995, 16));
        api = start();
        map = api.getMapPanel();
        // The on-disk tile store, used to see which tiles exist and to age or delete their files.
        cache = api.storage().getFileOsmTileCache();
        // Guava's event bus calls the @Subscribe method of this object for each posted ErrorEvent.
        api.events().registerEventListener(new Object() {
            @Subscribe
            public void failed(ErrorEvent event) {
                errors.add(event.getException());
            }
        });
        click(button("Add new Route"));
        waitFor(() -> api.getAdventure().getRoutes().size() == 1 && api.ui().getSelectedRoute() != null);
        // Only this one tile is loaded after the first route is added.
        assertEquals(List.of(FIRST_TILE), api.getAdventure().getTileList());
        // Street weights count the climb, so routes are compiled once the SRTM heights are in.
        waitFor(() -> api.elevations().getElevationServiceSRTM().getElevation(new CoordinateImpl(-33.8, 151.0)) > -1000);
    }

    @AfterAll
    static void closePlanner() {
        close(api);
    }

    /**
     * The rebuilt adventure's selected route is announced to the tabs, the Elevation tab among
     * them, and keeps its first street as a street of the new graph.
     */
    @Test
    void clickOutsideTheLoadedAreaDownloadsExactlyThatTile() {
        api.ui().setRouteEditMode(true);
        // In edit mode a click on the map adds streets to the selected route; this one starts it
        // on Wattle Street inside the first tile.
        click(new CoordinateImpl(-33.8010, 151.0010));
        Adventure before = api.getAdventure();
        List<Route> announced = new ArrayList<>();
        api.events().registerEventListener(new Object() {
            @Subscribe
            public void selected(RouteTableSelectionEvent event) {
                announced.add(event.getRoute());
            }
        });
        // The expected list is the old tiles with the west tile appended last.
        List<SlippyTileNumber> tiles = new ArrayList<>(before.getTileList());
        SlippyTileNumber west = new SlippyTileNumber(1882, 1228, 11);
        tiles.add(west);
        // An SRTM tile may finish loading after the rebuilt adventure is set and before
        // MapExtendedEvent: the event thread is held from the merge's start and posts it then.
        JRootPane root = api.ui().getTopLevelWindow().getRootPane();
        root.addContainerListener(new ContainerAdapter() {
            @Override
            public void componentAdded(ContainerEvent event) {
                // Acts at the first component added to the root pane once the west tile is in the
                // cache, and removes itself so that it acts only once.
                if (!cache.hasTile(west)) return;
                root.removeContainerListener(this);
                SwingUtilities.invokeLater(() -> {
                    // Holds the event thread, for at most 60 seconds, until the adventure has been
                    // replaced, then posts the elevations event.
                    for (long end = System.currentTimeMillis() + 60_000; api.getAdventure() == before && System.currentTimeMillis() < end; ) Thread.onSpinWait();
                    api.events().postEvent(new ElevationsDownloadEvent());
                });
            }
        });
        // The first tile's west edge is longitude 150.99609.
        click(new CoordinateImpl(-33.801, 150.9955));
        waitFor(() -> api.getAdventure() != before && !api.ui().getTopLevelWindow().getGlassPane().isVisible());
        assertEquals(tiles, api.getAdventure().getTileList());
        // The cache folder holds one .osm file per listed tile, so no other tile was fetched.
        assertEquals(tiles.size(), cache.getRootDirectory().list((d, name) -> name.endsWith(".osm")).length);
        // Waits until the newly selected route has been announced, then checks that its first
        // street belongs to the rebuilt graph.
        waitFor(() -> announced.contains(api.ui().getSelectedRoute()));
        Street first = api.ui().getSelectedRoute().getWalkCompiler().getFirstStreet();
        assertEquals("Wattle Street", first.getName());
        assertTrue(api.getAdventure().getOsmGraph().containsEdge(first));
        assertEquals(List.of(), errors);
    }

    @Test
    void failedDownloadLeavesTheAdventureAsItWas() throws Exception {
        // A folder where the tile's file would go: the download cannot be stored.
        SlippyTileNumber south = new SlippyTileNumber(1883, 1229, 11);
        assertTrue(cache.getFile(south).mkdir());
        Adventure before = api.getAdventure();
        List<SlippyTileNumber> tiles = List.copyOf(before.getTileList());
        // This point needs the south tile, whose download fails.
        click(new CoordinateImpl(-33.9, 151.05));
        answer("Map Data could not be downloaded. Check your internet connection or try again", null);
        // The same Adventure object stays, with the same tiles, and the glass pane is hidden
        // again.
        assertSame(before, api.getAdventure());
        assertEquals(tiles, api.getAdventure().getTileList());
        assertFalse(api.ui().getTopLevelWindow().getGlassPane().isVisible());
        // Removing the folder lets later downloads store that tile.
        Files.delete(cache.getFile(south).toPath());
    }

    @Test
    void drawsEditsUndoesAndTimesARoute() {
        Route route = api.ui().getSelectedRoute();
        Coordinate wattle = new CoordinateImpl(-33.8010, 151.0010);
        Coordinate gully = new CoordinateImpl(-33.80525, 151.00975);
        Coordinate ridge = new CoordinateImpl(-33.8020, 151.00855);
        api.ui().setRouteEditMode(true);
        click(wattle);
        click(ridge);
        // Clicking Wattle and then the ridge point routes between them over three distinct street
        // names.
        assertEquals(List.of("Wattle Street", "Banksia Avenue", "Creek Road"), names(route));
        // The walk's length before the gully click, for checking Undo.
        int edges = edges(route);
        // The walk in the route's colour; under the mouse the streets a click would add, dashed in blue.
        mouse(MouseEvent.MOUSE_MOVED, gully, 0);
        BufferedImage preview = paintMap();
        // The pixel at the Wattle point is in the route's colour, its alpha forced opaque by
        // pixel.
        assertEquals(route.getColour().getRGB(), pixel(preview, wattle, 0));
        onEdt(() -> map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_EXITED, 0, 0, 0, 0, 0, false)));
        // MOUSE_EXITED removes the preview, so the preview image must have more than 30 more
        // bluish pixels than the repaint.
        assertTrue(bluePixels(preview) > bluePixels(paintMap()) + 30);

        click(gully);
        assertTrue(edges(route) > edges);
        // The Undo item's text carries the compiler's current undo description, so it is looked up
        // with it.
        click(menuBar(), "Undo " + route.getWalkCompiler().getCurrentUndoDescription());
        waitFor(() -> edges(route) == edges);

        // The itinerary is timed again for a section ridden instead of walked.
        api.ui().selectTab("Itinerary");
        // Column 0 names the section, column 1 holds its mobility and column 3 its time; setting
        // mountain bike on row 0 must change that row's time.
        JTable table = find(JTable.class, t -> "Section".equals(t.getColumnName(0)) && t.getRowCount() > 0);
        assertEquals("Wattle Street", onEdt(() -> table.getValueAt(0, 0)));
        Object walking = onEdt(() -> table.getValueAt(0, 3));
        onEdt(() -> table.setValueAt(MobilityType.MOUNTAIN_BIKE, 0, 1));
        assertNotEquals(walking, onEdt(() -> table.getValueAt(0, 3)));
    }

    @Test
    void marksFireTrailsAndOldTiles() throws Exception {
        Coordinate trail = new CoordinateImpl(-33.8011, 151.01502);
        show(trail);
        Color orange = new Color(pixel(paintMap(), trail, 0));
        // Orange here means red above 200 and blue below 80.
        assertTrue(orange.getRed() > 200 && orange.getBlue() < 80, orange.toString());

        // At zoom 15 the first tile's north-west corner is far out of view; its text is drawn in view.
        onEdt(() -> map.scrollToCentreCoordinate(FIRST_TILE.getBounds().asGeoRectangle().getCentreCoordinate(), 15));
        // The blue count before tile info is turned on; the overlay must add more than 30 bluish
        // pixels.
        int blue = bluePixels(paintMap());
        click(menuBar(), "Map tile info");
        waitFor(() -> bluePixels(paintMap()) > blue + 30);
        // The east edge of the first tile; its data is 200 days old.
        Coordinate edge = new CoordinateImpl(-33.8, 151.171875);
        show(edge);
        // 200 days is 200 * 24 * 3600 * 1000 = 17,280,000,000 ms, past the int range, hence the
        // long literal.
        assertTrue(cache.getFile(FIRST_TILE).setLastModified(System.currentTimeMillis() - 200L * 24 * 3600 * 1000));
        // With tile info on, the edge of the old tile is painted pure red.
        waitFor(() -> pixel(paintMap(), edge, 0) == Color.RED.getRGB());
        click(menuBar(), "Map tile info");
    }

    @Test
    void downloadsMissingTilesOnOpeningAndRefreshesTheView() throws Exception {
        File file = new File(dir, "trip.adv");
        // Saves on the event thread; checked exceptions are wrapped because the lambda cannot
        // throw them.
        onEdt(() -> {
            try {
                api.getAdventureState().saveAdventure(api.getAdventure(), file);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Every listed tile file is deleted, so opening the saved adventure must download them all
        // again.
        for (SlippyTileNumber tile : api.getAdventure().getTileList()) Files.delete(cache.getFile(tile).toPath());
        int routes = api.getAdventure().getRoutes().size();
        // The menu item named by the file's absolute path opens it.
        click(menuBar(), file.getAbsolutePath());
        waitFor(() -> file.equals(api.getAdventure().getSaveFile()) && cache.hasTile(FIRST_TILE));
        assertEquals(routes, api.getAdventure().getRoutes().size());

        // The tile is set five minutes old; after the refresh its time must be over a second
        // later, so the file was written again.
        long old = System.currentTimeMillis() - 300_000;
        assertTrue(cache.getFile(FIRST_TILE).setLastModified(old));
        // Refreshed while the selected route has only its first street.
        click(button("Add new Route"));
        waitFor(() -> api.getAdventure().getRoutes().size() == routes + 1 && api.ui().getSelectedRoute() != null);
        api.ui().setRouteEditMode(true);
        click(new CoordinateImpl(-33.8010, 151.0010));
        Adventure before = api.getAdventure();
        show(new CoordinateImpl(-33.8, 151.01));
        click(menuBar(), "Refresh Map Data");
        waitFor(() -> api.getAdventure() != before && !api.ui().getTopLevelWindow().getGlassPane().isVisible());
        assertTrue(cache.getFile(FIRST_TILE).lastModified() > old + 1000);
        // errors is copied on the event thread before the comparison.
        assertEquals(List.of(), onEdt(() -> List.copyOf(errors)));
    }

    /**
     * Distinct street names in walk order, so a street walked over several edges counts once.
     */
    private static List<String> names(Route route) {
        return route.getWalkCompiler().getWalk().getEdgeList().stream().map(Street::getName).distinct().toList();
    }

    private static int edges(Route route) {
        return route.getWalkCompiler().getWalk().getEdgeList().size();
    }

    /**
     * Counts pixels with blue above 180 and red below 120, whatever their green; the preview line
     * and the tile-info text count this way.
     */
    private static int bluePixels(BufferedImage image) {
        int count = 0;
        for (int rgb : image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth())) {
            Color colour = new Color(rgb);
            if (colour.getBlue() > 180 && colour.getRed() < 120) count++;
        }
        return count;
    }

    /**
     * The colour at the coordinate's pixel, shifted dx columns, with the alpha byte set to 0xFF so
     * it equals opaque Color.getRGB values.
     */
    private static int pixel(BufferedImage image, Coordinate coordinate, int dx) {
        Point point = onEdt(() -> map.getPixelPoint(coordinate));
        return image.getRGB(point.getX() + dx, point.getY()) | 0xFF000000;
    }
}
