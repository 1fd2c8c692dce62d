/*
 * Builds a small street graph in one planner: two triangles share a start vertex, and each edge is
 * added both ways and weighted by its length. A right press on the start opens Random Walk, the
 * distance is set to 500, and the first search must return one whole triangle. Recording that
 * route writes its three streets to the history file. A second search must then avoid every street
 * of the first.
 */
package talveno.adventure;

import static org.junit.jupiter.api.Assertions.*;
import static talveno.adventure.PlannerGui.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTextField;

import org.jgrapht.Graph;
import org.junit.jupiter.api.Test;

import talveno.adventure.client.RouteTable;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.NavigationLocation;

/**
 * The random-walk jobs through the planner that AdventureBootstrap builds (needs a display, e.g.
 * xvfb-run): two triangular loops of about 500 m meet at the start, so a 500 m search finds only
 * those two, either way round.
 */
class RandomWalksPluginTest {
    @Test
    void searchesRecordsAndThenPrefersTheStreetsNotWalked() throws Exception {
        File dir = Files.createTempDirectory("walks").toFile();
        UserPreferencesService preferences = new UserPreferencesService();
        preferences.setApplicationDataFolder(dir.getPath());
        preferences.setLastLocation(new NavigationLocation(-33.78, 150.97, 15));
        API api = start();
        MapPanel map = api.getMapPanel();

        // Vertices and streets are added straight into the adventure's graph rather than fetched.
        Graph<Location, Street> graph = api.getAdventure().getOsmGraph();
        Location start = location(graph, "s", -33.78, 150.97);
        // side 1 puts the triangle north of the start and -1 south; b sits halfway to a in
        // latitude and 0.0016 further east.
        for (int side : new int[]{1, -1}) {
            Location a = location(graph, "a" + side, -33.78 + side * 0.0015, 150.97);
            Location b = location(graph, "b" + side, -33.78 + side * 0.00075, 150.97 + 0.0016);
            twoWay(graph, "w1" + side, start, a);
            twoWay(graph, "w2" + side, a, b);
            twoWay(graph, "w3" + side, b, start);
        }
        mouse(MouseEvent.MOUSE_PRESSED, start, InputEvent.BUTTON3_DOWN_MASK);
        click(map.getComponentPopupMenu(), "Random Walk");
        // The distance field is found by its default text of 5000.
        JTextField distance = find(JTextField.class, f -> f.getText().equals("5000"));
        onEdt(() -> distance.setText("500"));

        Collection<String> first = search(api, "Random Route #1");
        // Street ids join the name and the side, so w11 and w1-1 belong to different triangles;
        // either whole triangle passes.
        assertTrue(Set.of(Set.of("w11", "w21", "w31"), Set.of("w1-1", "w2-1", "w3-1")).contains(Set.copyOf(first)), first.toString());

        RouteTable table = find(RouteTable.class, t -> true);
        // The first route row is selected so that Record Random Walk acts on it.
        onEdt(() -> table.selectRow(0));
        click(table.getComponentPopupMenu(), "Record Random Walk");
        answer("Walk Recorded", null);
        List<String> lines = Files.readAllLines(new File(dir, "random_walks_user_history.txt").toPath());
        // One line for each of the three recorded streets.
        assertEquals(3, lines.size());
        // Every line ends with the same marker text.
        assertTrue(lines.stream().allMatch(line -> line.endsWith("%^&1")), lines.toString());

        Collection<String> second = search(api, "Random Route #2");
        // No street of the recorded walk may appear in the second result.
        assertTrue(second.stream().noneMatch(first::contains), first + " then " + second);
        close(api);
    }

    private static Collection<String> search(API api, String name) {
        click(button("Search for walks.."));
        // Search results are named with increasing numbers, so the name picks out this search's
        // route.
        waitFor(() -> api.getAdventure().getRoutes().stream().anyMatch(r -> r.getName().equals(name)));
        Route route = api.getAdventure().getRoutes().stream().filter(r -> r.getName().equals(name)).findFirst().orElseThrow();
        return route.getWalkCompiler().getWalk().getOpenStreetMapIDs();
    }

    private static Location location(Graph<Location, Street> graph, String id, double latitude, double longitude) {
        Location location = new Location(latitude, longitude);
        location.setID(id);
        graph.addVertex(location);
        return location;
    }

    private static void twoWay(Graph<Location, Street> graph, String id, Location a, Location b) {
        for (Location[] ends : new Location[][]{{a, b}, {b, a}}) {
            // Each direction is a separate Street with the same id, so a walk can use the edge
            // either way and still report the id.
            Street street = new Street(id, ends[0], ends[1], List.of(ends), Map.of("highway", "residential"));
            graph.addEdge(ends[0], ends[1], street);
            // The weight is the street length in metres, the same unit as the 500 set in the
            // distance field.
            graph.setEdgeWeight(street, street.getLengthInMetres());
        }
    }
}
