package talveno.osm.mappanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.slippymaps.DiskSlippyFileCache;
import talveno.osm.slippymaps.InternetSlippyTileFetcher;
import talveno.osm.slippymaps.SlippyTileSource;

/**
 * A slippy map: layers of map tiles, blended by opacity in a chosen order, with painters drawn on
 * top. Drag with the left button to pan, turn the wheel to zoom about the pointer. Tiles are kept
 * on disk under the cache folder, one sub-folder per layer, and loaded in the background.
 * <p>
 * The position is held as the world pixel, at the current zoom, of the panel's top-left corner.
 */
public class MapPanel extends JPanel {
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 19;
    private static final int TILE_SIZE = TileGeometry.TILE_SIZE;
    private static final int RAM_CACHE_SIZE_IN_TILES = 200;
    private static final String MAPNIK = "Mapnik";
    private static final String CYCLEMAP = "Cyclemap";
    private static final Color HIGHLIGHT_FILL = new Color(0, 0, 255, 20);
    private static final Color HIGHLIGHT_EDGE = new Color(0, 0, 255, 110);

    private final File tileCacheRootDirectory;
    private final Map<String, TilePainter> layers = new LinkedHashMap<>();
    private final Map<String, Float> opacities = new HashMap<>();
    private List<String> paintOrder = List.of(MAPNIK);
    private List<GeoRectangle> highlightedAreas = List.of();
    private final List<MapPanelPainter> painters = new ArrayList<>();
    private final List<MapPanelMouseListener> mouseListeners = new ArrayList<>();
    private final List<NavigationListener> navigationListeners = new ArrayList<>();
    private Coordinate popupMenuTriggerCoordinate;

    private int zoom;
    private double originX;
    private double originY;

    public MapPanel(NavigationLocation initialView, File tileCacheRootDirectory) {
        super(null);
        this.tileCacheRootDirectory = tileCacheRootDirectory;
        setBackground(Color.LIGHT_GRAY);
        addLayer(MAPNIK, "mapniktiles", new InternetSlippyTileFetcher("https://tile.openstreetmap.org/{z}/{x}/{y}.png"), 19);
        int initialZoom = clampZoom(initialView.getZoom());
        setView(TileGeometry.tileX(initialView.getLongitude(), initialZoom) * TILE_SIZE,
                TileGeometry.tileY(initialView.getLatitude(), initialZoom) * TILE_SIZE, initialZoom);

        MouseAdapter mouseHandler = new MouseHandler();
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
        addMouseWheelListener(mouseHandler);
    }

    /**
     * Adds a layer whose tile URLs come from a template with {z}, {x} and {y} in it. It is shown
     * once its name is in the paint order.
     */
    public void addCustomMapSource(String name, String urlTemplate, int maxZoom) {
        addLayer(name, name.toLowerCase().replaceAll("[^a-z0-9]", "") + "tiles", new InternetSlippyTileFetcher(urlTemplate), maxZoom);
    }

    /**
     * Adds the Thunderforest cycle map as the layer "Cyclemap".
     */
    public void enableCycleMap(String apiKey) {
        addLayer(CYCLEMAP, "cyclemaptiles", new InternetSlippyTileFetcher("https://tile.thunderforest.com/cycle", "?apikey=" + apiKey), 17);
    }

    private void addLayer(String name, String folderName, InternetSlippyTileFetcher fetcher, int maxZoom) {
        SlippyTileSource source = new SlippyTileSource(new DiskSlippyFileCache(new File(tileCacheRootDirectory, folderName)),
                RAM_CACHE_SIZE_IN_TILES, fetcher, this::repaint, maxZoom);
        layers.put(name, new TilePainter(TILE_SIZE, TILE_SIZE, source));
    }

    /**
     * The layer's opacity, 0 to 1. The layer need not have been added yet.
     */
    public void setMapOpacity(String sourceName, float opacity) {
        opacities.put(sourceName, opacity);
        repaint();
    }

    /**
     * The layers to paint, bottom first. Names of layers not added (yet) are skipped.
     */
    public void setMapPaintOrder(List<String> sourceNames) {
        paintOrder = new ArrayList<>(sourceNames);
        repaint();
    }

    /**
     * Areas outlined over the tiles; an empty list clears them.
     */
    public void setHighlightedAreas(List<GeoRectangle> areas) {
        highlightedAreas = new ArrayList<>(areas);
        repaint();
    }

    /**
     * Downloads the visible tiles of the painted layers again, replacing the copies on disk.
     */
    public void refreshMaps() {
        NavigationLocation view = getNavigationLocation();
        for (String name : paintOrder) {
            TilePainter layer = layers.get(name);
            if (layer != null) {
                layer.refreshMap(view, getWidth(), getHeight());
            }
        }
    }

    public void zoomIn() {
        zoomAbout(getWidth() / 2, getHeight() / 2, 1);
    }

    public void zoomOut() {
        zoomAbout(getWidth() / 2, getHeight() / 2, -1);
    }

    private void zoomAbout(int x, int y, int zoomChange) {
        int newZoom = clampZoom(zoom + zoomChange);
        double factor = Math.pow(2, newZoom - zoom);
        setView((originX + x) * factor - x, (originY + y) * factor - y, newZoom);
    }

    /**
     * Centres the box at the highest zoom at which it fits in the panel. A null box is ignored.
     */
    public void scrollToBoundingBox(GeoRectangle box) {
        if (box == null) {
            return;
        }
        int newZoom = MAX_ZOOM;
        while (newZoom > MIN_ZOOM && (worldX(box.getMaxX(), newZoom) - worldX(box.getLongitude(), newZoom) > getWidth()
                || worldY(box.getLatitude(), newZoom) - worldY(box.getMaxY(), newZoom) > getHeight())) {
            newZoom--;
        }
        double centreX = (worldX(box.getLongitude(), newZoom) + worldX(box.getMaxX(), newZoom)) / 2;
        double centreY = (worldY(box.getMaxY(), newZoom) + worldY(box.getLatitude(), newZoom)) / 2;
        setView(centreX - getWidth() / 2.0, centreY - getHeight() / 2.0, newZoom);
    }

    public void scrollToCentreCoordinate(Coordinate coordinate, int zoom) {
        int newZoom = clampZoom(zoom);
        setView(worldX(coordinate.getLongitude(), newZoom) - getWidth() / 2.0,
                worldY(coordinate.getLatitude(), newZoom) - getHeight() / 2.0, newZoom);
    }

    /**
     * Moves the view, keeping its centre inside the world, and tells the navigation listeners.
     */
    private void setView(double newOriginX, double newOriginY, int newZoom) {
        double worldSize = (double) TILE_SIZE * (1L << newZoom);
        double halfWidth = getWidth() / 2.0;
        double halfHeight = getHeight() / 2.0;
        originX = Math.max(-halfWidth, Math.min(worldSize - halfWidth, newOriginX));
        originY = Math.max(-halfHeight, Math.min(worldSize - halfHeight, newOriginY));
        zoom = newZoom;
        repaint();
        NavigationLocation location = getNavigationLocation();
        for (NavigationListener listener : new ArrayList<>(navigationListeners)) {
            listener.locationChanged(location);
        }
    }

    private static int clampZoom(int zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double worldX(double longitude, int zoom) {
        return TileGeometry.tileX(longitude, zoom) * TILE_SIZE;
    }

    private static double worldY(double latitude, int zoom) {
        return TileGeometry.tileY(latitude, zoom) * TILE_SIZE;
    }

    /**
     * The view's north-west corner and zoom.
     */
    public NavigationLocation getNavigationLocation() {
        return new NavigationLocation(TileGeometry.latitude(originY / TILE_SIZE, zoom),
                TileGeometry.longitude(originX / TILE_SIZE, zoom), zoom);
    }

    /**
     * The visible area.
     */
    public GeoRectangle getBoundingBox() {
        Coordinate northWest = getCoordinate(0, 0);
        Coordinate southEast = getCoordinate(getWidth(), getHeight());
        return new GeoRectangle(southEast.getLatitude(), northWest.getLongitude(),
                southEast.getLongitude() - northWest.getLongitude(), northWest.getLatitude() - southEast.getLatitude());
    }

    public Coordinate getCentreCoordinate() {
        return getCoordinate(getWidth() / 2, getHeight() / 2);
    }

    /**
     * The latitude and longitude at a pixel of the panel. Past the world's east and west edges
     * the longitude stops at 180 and -180.
     */
    public Coordinate getCoordinate(int x, int y) {
        double longitude = TileGeometry.longitude((originX + x) / TILE_SIZE, zoom);
        return new CoordinateImpl(TileGeometry.latitude((originY + y) / TILE_SIZE, zoom),
                Math.max(-180, Math.min(180, longitude)));
    }

    /**
     * The panel pixel of a coordinate; it may lie outside the panel.
     */
    public Point getPixelPoint(Coordinate coordinate) {
        return new Point((int) Math.round(worldX(coordinate.getLongitude(), zoom) - originX),
                (int) Math.round(worldY(coordinate.getLatitude(), zoom) - originY));
    }

    /**
     * Where the mouse was when the popup menu was opened.
     */
    public Coordinate getPopupMenuTriggerCoordinate() {
        return popupMenuTriggerCoordinate;
    }

    @Override
    public java.awt.Point getPopupLocation(MouseEvent event) {
        popupMenuTriggerCoordinate = event != null ? getCoordinate(event.getX(), event.getY()) : getCentreCoordinate();
        return super.getPopupLocation(event);
    }

    /**
     * Adds the action to the popup menu the panel has now (one is made if it has none).
     */
    public void addMenuAction(Action action) {
        if (getComponentPopupMenu() == null) {
            setComponentPopupMenu(new JPopupMenu());
        }
        getComponentPopupMenu().add(action);
    }

    public void addPainter(MapPanelPainter painter) {
        painters.add(painter);
        repaint();
    }

    public void addMapPanelMouseListener(MapPanelMouseListener listener) {
        mouseListeners.add(listener);
    }

    public void addNavigationListener(NavigationListener listener) {
        navigationListeners.add(listener);
    }

    /**
     * Draws the image centred on the coordinate's pixel.
     */
    public void drawImage(Graphics2D g, BufferedImage image, Coordinate coordinate) {
        Point point = getPixelPoint(coordinate);
        g.drawImage(image, point.getX() - image.getWidth() / 2, point.getY() - image.getHeight() / 2, null);
    }

    public void drawLine(Graphics2D g, Coordinate start, Coordinate end) {
        Point a = getPixelPoint(start);
        Point b = getPixelPoint(end);
        g.drawLine(a.getX(), a.getY(), b.getX(), b.getY());
    }

    public void drawRectangle(Graphics2D g, GeoRectangle rectangle) {
        java.awt.Rectangle r = toPixels(rectangle);
        g.drawRect(r.x, r.y, r.width, r.height);
    }

    private java.awt.Rectangle toPixels(GeoRectangle rectangle) {
        Point northWest = getPixelPoint(new CoordinateImpl(rectangle.getMaxY(), rectangle.getLongitude()));
        Point southEast = getPixelPoint(new CoordinateImpl(rectangle.getLatitude(), rectangle.getMaxX()));
        return new java.awt.Rectangle(northWest.getX(), northWest.getY(),
                southEast.getX() - northWest.getX(), southEast.getY() - northWest.getY());
    }

    /**
     * Tiles of each layer in the paint order, then the highlighted areas, then the painters in the
     * order they were added, all with one shared graphics.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        NavigationLocation view = getNavigationLocation();
        Graphics2D tiles = (Graphics2D) g.create();
        for (String name : paintOrder) {
            TilePainter layer = layers.get(name);
            if (layer != null) {
                layer.paintMap(view, tiles, getWidth(), getHeight(), opacities.getOrDefault(name, 1f));
            }
        }
        tiles.setStroke(new BasicStroke(2));
        for (GeoRectangle area : highlightedAreas) {
            java.awt.Rectangle r = toPixels(area);
            tiles.setColor(HIGHLIGHT_FILL);
            tiles.fill(r);
            tiles.setColor(HIGHLIGHT_EDGE);
            tiles.draw(r);
        }
        tiles.dispose();

        Graphics2D g2 = (Graphics2D) g.create();
        for (MapPanelPainter painter : painters) {
            painter.paintOnMap(g2, this);
        }
        g2.dispose();
    }

    /**
     * Pans on a left drag without Ctrl (Ctrl+drag selects), zooms with the wheel and hands moves,
     * clicks and presses to the map mouse listeners.
     */
    private class MouseHandler extends MouseAdapter {
        private boolean panning;
        private int lastX;
        private int lastY;

        @Override
        public void mousePressed(MouseEvent e) {
            panning = SwingUtilities.isLeftMouseButton(e) && !e.isControlDown();
            lastX = e.getX();
            lastY = e.getY();
            Coordinate c = getCoordinate(e.getX(), e.getY());
            for (MapPanelMouseListener listener : new ArrayList<>(mouseListeners)) {
                listener.mousePressed(c.getLatitude(), c.getLongitude(), e);
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (panning) {
                setView(originX - (e.getX() - lastX), originY - (e.getY() - lastY), zoom);
                lastX = e.getX();
                lastY = e.getY();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            panning = false;
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            Coordinate c = getCoordinate(e.getX(), e.getY());
            for (MapPanelMouseListener listener : new ArrayList<>(mouseListeners)) {
                listener.mouseMoved(c.getLatitude(), c.getLongitude(), e);
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            Coordinate c = getCoordinate(e.getX(), e.getY());
            for (MapPanelMouseListener listener : new ArrayList<>(mouseListeners)) {
                listener.mouseClicked(c.getLatitude(), c.getLongitude(), e);
            }
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            if (e.getWheelRotation() != 0) {
                zoomAbout(e.getX(), e.getY(), -Integer.signum(e.getWheelRotation()));
            }
        }
    }
}
