package talveno.adventure;

import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import talveno.StandIn;
import talveno.osm.Coordinate;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.Point;

/**
 * The Swing helpers of the tests that drive a planner built as AdventureBootstrap builds it (they
 * need a display, e.g. xvfb-run). Components are looked up in the planner last started and the
 * windows it owns: other tests' planners may still be open.
 */
final class PlannerGui {
    private static API api;

    private PlannerGui() {
    }

    /** Starts the stand-in server and a planner, and waits until its map shows. */
    static API start(String... args) {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the planner needs a display, e.g. xvfb-run");
        StandIn.ensureRunning();
        api = new AdventureBootstrap().create(args);
        api.start();
        MapPanel map = api.getMapPanel();
        waitFor(() -> map.isShowing() && map.getWidth() > 0);
        return api;
    }

    static void close(API planner) {
        // A popup menu left open would swallow the next planner's first right press.
        onEdt(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
        if (planner != null) onEdt(() -> planner.ui().getTopLevelWindow().dispose());
    }

    static BufferedImage paintMap() {
        MapPanel map = api.getMapPanel();
        BufferedImage image = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(() -> map.paint(image.createGraphics()));
        return image;
    }

    static void show(Coordinate coordinate) {
        onEdt(() -> api.getMapPanel().scrollToCentreCoordinate(coordinate, 16));
    }

    /** Scrolls the map to the coordinate when it is out of view, then moves the mouse there and clicks. */
    static void click(Coordinate coordinate) {
        if (!onEdt(() -> api.getMapPanel().getBoundingBox().contains(coordinate))) show(coordinate);
        mouse(MouseEvent.MOUSE_MOVED, coordinate, 0);
        mouse(MouseEvent.MOUSE_CLICKED, coordinate, 0);
    }

    static void mouse(int id, Coordinate coordinate, int modifiers) {
        Point point = onEdt(() -> api.getMapPanel().getPixelPoint(coordinate));
        mouse(id, point.getX(), point.getY(), modifiers);
    }

    /** A mouse event on the map: with the right button when the modifiers say so, else the left (none on a move). */
    static void mouse(int id, int x, int y, int modifiers) {
        MapPanel map = api.getMapPanel();
        boolean right = (modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0;
        int button = right ? MouseEvent.BUTTON3 : id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
        onEdt(() -> map.dispatchEvent(new MouseEvent(map, id, System.currentTimeMillis(), modifiers
                | (button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : 0), x, y, 1, right, button)));
    }

    static AbstractButton button(String text) {
        return find(AbstractButton.class, b -> text.equals(b.getText()));
    }

    static JMenuBar menuBar() {
        return find(JMenuBar.class, b -> true);
    }

    static JMenuItem item(MenuElement element, String text) {
        if (element instanceof JMenuItem item && text.equals(item.getText())) return item;
        for (MenuElement child : element.getSubElements()) {
            JMenuItem found = item(child, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the menu item with the text once it is there. */
    static void click(MenuElement element, String text) {
        waitFor(() -> item(element, text) != null);
        click(onEdt(() -> item(element, text)));
    }

    /** Later, as the action may open a modal dialog. */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    static void choose(File file) {
        JFileChooser chooser = find(JFileChooser.class, c -> true);
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** OK on the option pane showing the message (any, if null) with the input or first choice. */
    static void answer(String message, Object input) {
        JOptionPane pane = find(JOptionPane.class, p -> message == null || message.equals(p.getMessage()));
        onEdt(() -> {
            pane.setInputValue(input == null && pane.getSelectionValues() != null ? pane.getSelectionValues()[0] : input);
            pane.setValue(JOptionPane.OK_OPTION);
        });
    }

    /** Waits for a showing component of the type that passes the test. */
    static <T extends Component> T find(Class<T> type, Predicate<T> test) {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(() -> {
            Window frame = api.ui().getTopLevelWindow();
            return Stream.concat(Stream.of(frame), Arrays.stream(frame.getOwnedWindows()))
                    .anyMatch(window -> find(window, type, test, found));
        });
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

    /** Asks the condition on the event thread until it holds, for up to a minute; until then it may throw. */
    static void waitFor(Callable<Boolean> condition) {
        IllegalStateException failure = null;
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            try {
                if (onEdt(condition)) return;
            } catch (IllegalStateException e) {
                failure = e;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out waiting", failure);
    }

    static void onEdt(Runnable runnable) {
        onEdt(() -> {
            runnable.run();
            return null;
        });
    }

    static <T> T onEdt(Callable<T> callable) {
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
