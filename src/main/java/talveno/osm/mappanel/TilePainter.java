package talveno.osm.mappanel;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import talveno.osm.slippymaps.SlippyTileNumber;
import talveno.osm.slippymaps.SlippyTileSource;

/**
 * Paints one map layer's tiles over an area. Above the source's highest zoom the tiles of that zoom
 * are drawn enlarged.
 */
public class TilePainter {
    private final int tileWidth;
    private final int tileHeight;
    private final SlippyTileSource source;

    public TilePainter(int tileWidth, int tileHeight, SlippyTileSource source) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.source = source;
    }

    /**
     * Paints the tiles covering width x height pixels whose north-west corner is topLeft, at
     * topLeft's zoom, with the given opacity. Tiles not available yet are left blank.
     */
    public void paintMap(NavigationLocation topLeft, Graphics2D g, int width, int height, float opacity) {
        Composite composite = g.getComposite();
        Object interpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        forEachTile(topLeft, width, height, (tile, x, y, w, h) -> {
            BufferedImage image = source.getTileImage(tile);
            if (image != null) {
                g.drawImage(image, x, y, w, h, null);
            }
        });
        g.setComposite(composite);
        if (interpolation != null) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
        }
    }

    /**
     * Downloads again the tiles that paintMap would paint for this area.
     */
    public void refreshMap(NavigationLocation topLeft, int width, int height) {
        forEachTile(topLeft, width, height, (tile, x, y, w, h) -> source.refreshTile(tile));
    }

    /**
     * Visits, row by row, the source's tiles that cover the area and where each goes in it.
     */
    private void forEachTile(NavigationLocation topLeft, int width, int height, TileVisitor visitor) {
        int zoom = Math.min(topLeft.getZoom(), source.getMaxZoom());
        double scale = Math.pow(2, topLeft.getZoom() - zoom);
        double w = tileWidth * scale;
        double h = tileHeight * scale;
        double left = TileGeometry.tileX(topLeft.getLongitude(), zoom);
        double top = TileGeometry.tileY(topLeft.getLatitude(), zoom);
        long count = 1L << zoom;
        long firstX = Math.max(0, (long) Math.floor(left));
        long lastX = Math.min(count - 1, (long) Math.ceil(left + width / w) - 1);
        long firstY = Math.max(0, (long) Math.floor(top));
        long lastY = Math.min(count - 1, (long) Math.ceil(top + height / h) - 1);
        for (long y = firstY; y <= lastY; y++) {
            int y0 = (int) Math.round((y - top) * h);
            int y1 = (int) Math.round((y + 1 - top) * h);
            for (long x = firstX; x <= lastX; x++) {
                int x0 = (int) Math.round((x - left) * w);
                int x1 = (int) Math.round((x + 1 - left) * w);
                visitor.visit(new SlippyTileNumber((int) x, (int) y, zoom), x0, y0, x1 - x0, y1 - y0);
            }
        }
    }

    private interface TileVisitor {
        void visit(SlippyTileNumber tile, int x, int y, int w, int h);
    }
}
