/*
 * Starts one planner with the precise NSW elevation service switched on by argument, with terrain
 * tiles cached in a temporary folder. Before any test runs, it builds a single route between two
 * street points. All tests share that planner and route. One test reads altitudes and route
 * heights from fetched tiles, one builds a terrain graph from a ctrl-dragged rectangle, and one
 * renders a headless 3D terrain and counts its markers as a route copy is added and removed.
 */
package talveno.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static talveno.adventure.PlannerGui.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

import com.jme3.material.MatParam;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.system.JmeContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import talveno.adventure.CoordinateListService.CoordinateColour;
import talveno.adventure.CoordinateListService.DisplayedCoordinate;
import talveno.adventure.elevation.ElvisNSWElevationService;
import talveno.adventure.plugins.ElvisElevationsPlugin;
import talveno.minecraft.core.World;
import talveno.minecraft.terrain3d.Terrain3D;
import talveno.minecraft.terrain3d.Translate;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.NavigationLocation;

/**
 * The NSW elevation jobs in the running planner (needs a display, e.g. xvfb-run), started by the
 * -elvisElevationService argument with the tiles of the stand-in's elevation store cached in a
 * temporary folder, on a route over the stand-in's streets near -33.80, 151.00.
 */
class NswElevationJobsTest {
    /**
     * Two points on nearby streets; clicking both in route edit mode makes the route between them.
     */
    private static final Coordinate WATTLE = new CoordinateImpl(-33.8010, 151.0010);
    private static final Coordinate RIDGE = new CoordinateImpl(-33.8020, 151.00855);
    /**
     * Set once in startPlannerWithARoute and shared by every test in the class.
     */
    private static API api;
    private static MapPanel map;

    @BeforeAll
    static void startPlannerWithARoute() throws Exception {
        // A fresh temporary folder holds both the tile cache and the application data, so cached
        // tiles from other runs are not reused.
        File dir = Files.createTempDirectory("nsw").toFile();
        System.setProperty("terrain3d.cacheFolder", new File(dir, "tiles").getPath());
        UserPreferencesService preferences = new UserPreferencesService();
        preferences.setApplicationDataFolder(dir.getPath());
        // The map opens at zoom 16 close to WATTLE and RIDGE.
        preferences.setLastLocation(new NavigationLocation(-33.7965, 150.995, 16));
        api = start("-elvisElevationService");
        map = api.getMapPanel();
        // nsw() returns null until the service is among the precise elevation services, and the
        // tests cast its result, so setup waits for it.
        waitFor(() -> nsw() != null);
        // "Add new Route" on an empty map fetches the streets around the map's centre first.
        click(button("Add new Route"));
        // Waits for both the new route and its selection, because the clicks that follow add
        // points to the selected route.
        waitFor(() -> api.getAdventure().getRoutes().size() == 1 && api.ui().getSelectedRoute() != null);
        api.ui().setRouteEditMode(true);
        click(WATTLE);
        click(RIDGE);
        // Waits until the compiled walk has more than one street edge between the two clicked
        // points.
        waitFor(() -> route().getWalkCompiler().getWalk() != null && route().getWalkCompiler().getWalk().getEdgeList().size() > 1);
        // Edit mode is turned off so that the mouse moves and drags in the tests do not add points
        // to the route.
        api.ui().setRouteEditMode(false);
    }

    @AfterAll
    static void closePlanner() {
        // Cleared so that later tests in the same JVM do not inherit the temporary tile cache
        // folder.
        System.clearProperty("terrain3d.cacheFolder");
        close(api);
    }

    private static Route route() {
        return api.getAdventure().getRoutes().get(0);
    }

    /**
     * Gives the first ElvisNSWElevationService among the precise service's list, or null while
     * there is none.
     */
    private static ElvisNSWElevationService nsw() {
        return (ElvisNSWElevationService) api.elevations().getElevationServicePrecise().getElevationServices().stream()
                .filter(service -> service instanceof ElvisNSWElevationService).findFirst().orElse(null);
    }

    @Test
    void altitudeUnderTheMouseAndRouteHeightsComeFromTheTiles() {
        mouse(MouseEvent.MOUSE_MOVED, WATTLE, 0);
        // The test treats any height above -2000 as data being present, so this waits until moving
        // the mouse has fetched the tile under WATTLE.
        waitFor(() -> nsw().getElevation(WATTLE) > -2000);
        // The fetched tile's area: the route's points in it get their heights from the tile.
        List<Location> inTile = route().getWalkCompiler().getWalk().getEdgeList().stream()
                .flatMap(street -> street.getAllLocations().stream()).filter(l -> nsw().getElevation(l) > -2000).toList();
        // More than three route points lie inside the fetched tile, so the comparison below covers
        // several points.
        assertTrue(inTile.size() > 3);
        // Route heights may be filled in after the tile arrives, so equality with the tile's
        // height is polled rather than asserted once.
        waitFor(() -> inTile.stream().allMatch(l -> l.getElevation() == nsw().getElevation(l)));
        // A second move makes the status label read the height that is now known.
        mouse(MouseEvent.MOUSE_MOVED, WATTLE, 0);
        String altitude = "altitude: " + nsw().getElevation(WATTLE) + "m";
        // find waits until a showing label has exactly this text, so a label with any other value
        // keeps the wait going until timeout.
        find(JLabel.class, l -> altitude.equals(l.getText()));
    }

    @Test
    void terrainGraphOfTheSelectedRectangleAddsWatercourses() {
        // Zoom 15 keeps the whole rectangle dragged below on screen.
        onEdt(() -> map.scrollToCentreCoordinate(new CoordinateImpl(-33.804, 150.9995), 15));
        // Ctrl held through press, drag and release draws the rectangular selection that the popup
        // item works on.
        mouse(MouseEvent.MOUSE_PRESSED, new CoordinateImpl(-33.800, 150.995), InputEvent.CTRL_DOWN_MASK);
        mouse(MouseEvent.MOUSE_DRAGGED, new CoordinateImpl(-33.808, 151.004), InputEvent.CTRL_DOWN_MASK);
        mouse(MouseEvent.MOUSE_RELEASED, new CoordinateImpl(-33.808, 151.004), InputEvent.CTRL_DOWN_MASK);
        click(map.getComponentPopupMenu(), "Create Terrain Graph");
        // A street tagged water in the adventure's graph shows that the terrain graph added
        // watercourses.
        waitFor(() -> api.getAdventure().getOsmGraph().edgeSet().stream().anyMatch(s -> "water".equals(s.getHighwayTag())));
    }

    @Test
    void threeDimensionalViewKeepsMarkersOfTheRouteAndTheCoordinateList() throws Exception {
        // One coordinate-list row, which is the single black marker counted below.
        api.coordinateList().addRow(new DisplayedCoordinate(new CoordinateImpl(-33.8015, 151.005), "Top", 0, CoordinateColour.HIGH));
        GeoRectangle area = new GeoRectangle(-33.803, 151.0, 0.01, 0.003);
        // The 3D world takes the service's elevation repository around the rectangle's centre,
        // with the rectangle translated from OSM coordinates into world space.
        Terrain3D terrain3D = new Terrain3D(new World(nsw().getElevationRepository(area.getCentreCoordinate()), Translate.fromOsm(area)));
        // Runs headless, so the scene graph exists without a window; the finally block stops it
        // even when a check fails.
        terrain3D.start(JmeContext.Type.Headless);
        try {
            ElvisElevationsPlugin.Terrain3DView view = new ElvisElevationsPlugin.Terrain3DView(api, terrain3D);
            api.events().registerEventListener(view);
            view.sync();
            // Snapshot after sync: one black waypoint marker and more than ten coloured route
            // markers.
            Map<Boolean, Integer> before = markers(terrain3D);
            assertEquals(1, before.get(true));
            assertTrue(before.get(false) > 10, before.toString());
            // A copy of the route in the next colour gets markers of its own; they go with it.
            onEdt(() -> api.getAdventure().addRouteCopy(route()));
            waitFor(() -> markers(terrain3D).get(false) > before.get(false));
            onEdt(() -> api.getAdventure().removeRoute(api.getAdventure().getRoutes().get(1)));
            // The counts must return exactly to the snapshot, so every marker of the removed copy
            // is gone and no other marker changed.
            waitFor(() -> markers(terrain3D).equals(before));
        } finally {
            terrain3D.stop();
        }
    }

    /**
     * The number of black (waypoint, true) and coloured (route, false) markers in the scene.
     */
    private static Map<Boolean, Integer> markers(Terrain3D terrain3D) throws Exception {
        // Runs on the jME update thread through enqueue, and get() blocks until the counts are
        // returned.
        return terrain3D.enqueue(() -> {
            // Both keys start at zero, so get(true) and get(false) never give null even when the
            // scene has no markers.
            Map<Boolean, Integer> counts = new HashMap<>(Map.of(true, 0, false, 0));
            for (Spatial child : terrain3D.getRootNode().getChildren()) {
                // Only nodes directly under the root are looked at, and each of their children is
                // cast to Geometry, so any other kind of child would throw.
                if (child instanceof Node node) {
                    for (Spatial marker : node.getChildren()) {
                        MatParam diffuse = ((Geometry) marker).getMaterial().getParam("Diffuse");
                        // A marker counts under true only when its Diffuse colour equals black
                        // exactly.
                        counts.merge(ColorRGBA.Black.equals(diffuse.getValue()), 1, Integer::sum);
                    }
                }
            }
            return counts;
        }).get();
    }
}
