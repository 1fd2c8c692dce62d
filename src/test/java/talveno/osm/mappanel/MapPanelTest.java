/*
 * Tests MapPanel without showing it, using a temporary folder for tiles. One test checks that
 * pixel and coordinate conversion, zooming and scrolling agree, and that navigation listeners hear
 * each change. The other seeds coloured tiles on disk, then repaints until they load. It checks
 * that a half-opaque layer blends over the base layer in the chosen paint order and that painters
 * are called in the order they were added.
 */
package talveno.osm.mappanel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.slippymaps.DiskSlippyFileCache;
import talveno.osm.slippymaps.SlippyTileNumber;

class MapPanelTest {
    @TempDir
    Path dir;

    private MapPanel panel(NavigationLocation view) {
        // The panel's tile folders live under the temporary directory, which putTile fills.
        MapPanel panel = new MapPanel(view, dir.toFile());
        // Setting a size is enough for the geometry, and it puts the centre at pixel (200, 150).
        panel.setSize(400, 300);
        return panel;
    }

    @Test
    void pixelsCoordinatesZoomAndScrollAgree() {
        MapPanel panel = panel(new NavigationLocation(-33.0, 150.0, 9));
        Coordinate sydney = new CoordinateImpl(-33.86, 151.2);
        // After scrolling, the coordinate lies at the panel centre, and getCoordinate maps that
        // pixel back to within 1e-3 degrees.
        panel.scrollToCentreCoordinate(sydney, 11);
        Point centre = panel.getPixelPoint(sydney);
        assertEquals(200, centre.getX());
        assertEquals(150, centre.getY());
        Coordinate back = panel.getCoordinate(centre.getX(), centre.getY());
        assertEquals(-33.86, back.getLatitude(), 1e-3);
        assertEquals(151.2, back.getLongitude(), 1e-3);

        List<NavigationLocation> seen = new ArrayList<>();
        panel.addNavigationListener(seen::add);
        // Zooming from 11 to 12 keeps the centre coordinate, and the listener's last event carries
        // the new zoom.
        panel.zoomIn();
        assertEquals(12, seen.getLast().getZoom());
        assertEquals(-33.86, panel.getCentreCoordinate().getLatitude(), 1e-3);

        // The box is centred at the highest zoom at which it still fits.
        GeoRectangle box = GeoRectangle.getBoundingBox(new CoordinateImpl(-33.9, 151.1), new CoordinateImpl(-33.7, 151.3));
        panel.scrollToBoundingBox(box);
        int zoom = panel.getNavigationLocation().getZoom();
        assertEquals(zoom, seen.getLast().getZoom());
        Point nw = panel.getPixelPoint(box.getTopLeft());
        Point se = panel.getPixelPoint(box.getBottomRight());
        // The box's corners lie inside the 400 x 300 panel.
        assertTrue(nw.getX() >= 0 && nw.getY() >= 0 && se.getX() <= 400 && se.getY() <= 300);
        // One zoom level more doubles every pixel distance, so if doubling either span overflows
        // the panel, no higher zoom would fit; this proves the chosen zoom is the highest that
        // fits.
        assertTrue(2 * (se.getX() - nw.getX()) > 400 || 2 * (se.getY() - nw.getY()) > 300, "zoom " + zoom);
        GeoRectangle visible = panel.getBoundingBox();
        assertTrue(visible.contains(box.getTopLeft()) && visible.contains(box.getBottomRight()));
    }

    /**
     * Writes a solid 256 x 256 PNG under dir/folder. The test expects the panel to read its Mapnik
     * and Blue layers from these folders.
     */
    private void putTile(String folder, SlippyTileNumber tile, Color colour) throws Exception {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 256, 256);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        new DiskSlippyFileCache(new File(dir.toFile(), folder)).write(tile, bytes.toByteArray());
    }

    @Test
    void layersBlendInPaintOrderAndPaintersFollowInOrder() throws Exception {
        putTile("mapniktiles", new SlippyTileNumber(0, 0, 2), Color.RED);
        // This layer stops at zoom 1, so its zoom-1 tile is drawn enlarged at zoom 2.
        putTile("bluetiles", new SlippyTileNumber(0, 0, 1), Color.BLUE);
        // One tile's size, so no other tile is fetched into the folder while the test runs.
        MapPanel panel = panel(new NavigationLocation(TileGeometry.latitude(0, 2), -180, 2));
        panel.setSize(256, 256);
        // Blue at half opacity over opaque red should give pixels of about (127, 0, 128).
        panel.setMapOpacity("Blue", 0.5f);
        panel.addCustomMapSource("Blue", "https://h/{z}/{x}/{y}.png", 1);
        // The name "Not added" matches no source; the test expects it to be passed over.
        panel.setMapPaintOrder(List.of("Mapnik", "Blue", "Not added"));

        List<Object> calls = new ArrayList<>();
        // The first painter records the Graphics2D it receives, the second a marker, so the list
        // shows the call order.
        panel.addPainter((g2, mapPanel) -> calls.add(g2));
        panel.addPainter((g2, mapPanel) -> calls.add("second"));

        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Color pixel = null;
        // Tiles arrive in the background, so the panel is painted up to 800 times, 25 ms apart.
        // The loop stops once the pixel shows both red and blue with little green, meaning both
        // layers are drawn. The calls are cleared each round, so only the last paint's painter
        // calls are counted.
        for (int i = 0; i < 800; i++) {
            calls.clear();
            panel.paint(image.createGraphics());
            pixel = new Color(image.getRGB(100, 100));
            if (pixel.getRed() > 100 && pixel.getBlue() > 100 && pixel.getGreen() < 50) break;
            Thread.sleep(25);
        }
        // Half of 255 is 127.5, so red and blue land at 127 or 128 depending on rounding; a
        // tolerance of 2 covers both.
        assertEquals(127, pixel.getRed(), 2);
        assertEquals(128, pixel.getBlue(), 2);
        assertEquals(2, calls.size());
        assertInstanceOf(Graphics2D.class, calls.get(0));
        assertEquals("second", calls.get(1));
    }
}
