package talveno.adventure;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jgrapht.Graph;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import talveno.StandIn;
import talveno.adventure.client.RouteTable;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.NavigationLocation;
import talveno.osm.mappanel.Point;

/**
 * The random-walk jobs through the planner that AdventureBootstrap builds (needs a display, e.g.
 * xvfb-run): two triangular loops of about 500 m meet at the start, so a 500 m search finds only
 * those two, either way round.
 */
class RandomWalksPluginTest {
    /** The planner's window: other tests' planners may still be open. */
    private static Window frame;

    @Test
    void searchesRecordsAndThenPrefersTheStreetsNotWalked() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the planner needs a display, e.g. xvfb-run");
        StandIn.ensureRunning();
        File dir = Files.createTempDirectory("walks").toFile();
        UserPreferencesService preferences = new UserPreferencesService();
        preferences.setApplicationDataFolder(dir.getPath());
        preferences.setLastLocation(new NavigationLocation(-33.78, 150.97, 15));
        API api = new AdventureBootstrap().create(new String[0]);
        api.start();
        frame = api.ui().getTopLevelWindow();
        MapPanel map = api.getMapPanel();
        waitFor(() -> map.isShowing() && map.getWidth() > 0);

        Graph<Location, Street> graph = api.getAdventure().getOsmGraph();
        Location start = location(graph, "s", -33.78, 150.97);
        for (int side : new int[]{1, -1}) {
            Location a = location(graph, "a" + side, -33.78 + side * 0.0015, 150.97);
            Location b = location(graph, "b" + side, -33.78 + side * 0.00075, 150.97 + 0.0016);
            twoWay(graph, "w1" + side, start, a);
            twoWay(graph, "w2" + side, a, b);
            twoWay(graph, "w3" + side, b, start);
        }
        Point point = onEdt(() -> map.getPixelPoint(start));
        onEdt(() -> map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON3_DOWN_MASK, point.getX(), point.getY(), 1, true, MouseEvent.BUTTON3)));
        onEdt(() -> item(map.getComponentPopupMenu().getComponents(), "Random Walk").doClick());
        onEdt(() -> find(JTextField.class, f -> f.getText().equals("5000")).setText("500"));

        Collection<String> first = search(api, "Random Route #1");
        assertTrue(Set.of(Set.of("w11", "w21", "w31"), Set.of("w1-1", "w2-1", "w3-1")).contains(Set.copyOf(first)), first.toString());

        RouteTable table = find(RouteTable.class, t -> true);
        onEdt(() -> table.selectRow(0));
        SwingUtilities.invokeLater(() -> item(table.getComponentPopupMenu().getComponents(), "Record Random Walk").doClick());
        JOptionPane dialog = find(JOptionPane.class, p -> "Walk Recorded".equals(p.getMessage()));
        onEdt(() -> dialog.setValue(JOptionPane.OK_OPTION));
        List<String> lines = Files.readAllLines(new File(dir, "random_walks_user_history.txt").toPath());
        assertEquals(3, lines.size());
        assertTrue(lines.stream().allMatch(line -> line.endsWith("%^&1")), lines.toString());

        Collection<String> second = search(api, "Random Route #2");
        assertTrue(second.stream().noneMatch(first::contains), first + " then " + second);
        onEdt(() -> frame.dispose());
    }

    private static Collection<String> search(API api, String name) {
        onEdt(() -> find(AbstractButton.class, b -> "Search for walks..".equals(b.getText())).doClick());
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
            Street street = new Street(id, ends[0], ends[1], List.of(ends), Map.of("highway", "residential"));
            graph.addEdge(ends[0], ends[1], street);
            graph.setEdgeWeight(street, street.getLengthInMetres());
        }
    }

    private static JMenuItem item(Component[] components, String text) {
        return (JMenuItem) Arrays.stream(components).filter(c -> c instanceof JMenuItem i && text.equals(i.getText()))
                .findFirst().orElseThrow();
    }

    private static <T extends Component> T find(Class<T> type, Predicate<T> test) {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(() -> Stream.concat(Stream.of(frame), Arrays.stream(frame.getOwnedWindows()))
                .anyMatch(window -> find(window, type, test, found)));
        return found.get();
    }

    private static <T extends Component> boolean find(Component component, Class<T> type, Predicate<T> test,
                                                      AtomicReference<T> found) {
        if (component.isShowing() && type.isInstance(component) && test.test(type.cast(component))) {
            found.set(type.cast(component));
            return true;
        }
        return component.isShowing() && component instanceof Container container
                && Arrays.stream(container.getComponents()).anyMatch(child -> find(child, type, test, found));
    }

    private static void waitFor(Callable<Boolean> condition) {
        for (long end = System.currentTimeMillis() + 30_000; !onEdt(condition); ) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting");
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
            if (SwingUtilities.isEventDispatchThread()) task.run();
            else SwingUtilities.invokeAndWait(task);
            return task.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
