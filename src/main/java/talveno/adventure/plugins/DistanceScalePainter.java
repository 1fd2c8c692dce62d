package talveno.adventure.plugins;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

import talveno.osm.Coordinate;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;

/**
 * Draws a scale bar at the bottom left of the map: the longest round length (1, 2 or 5 times a
 * power of ten metres) that fits in MAXIMUM_BAR_PIXELS, with end ticks and its label.
 */
class DistanceScalePainter implements MapPanelPainter {
    private static final int MAXIMUM_BAR_PIXELS = 150;
    private static final int MARGIN = 20;
    private static final int TICK_HEIGHT = 6;

    private boolean enabled;

    DistanceScalePainter(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
        if (!enabled) {
            return;
        }
        int y = mapPanel.getHeight() - MARGIN;
        // Metres per pixel along the bar's own screen row, since the scale changes with latitude.
        Coordinate left = mapPanel.getCoordinate(MARGIN, y);
        Coordinate right = mapPanel.getCoordinate(MARGIN + MAXIMUM_BAR_PIXELS, y);
        double metresPerPixel = left.distanceInMetres(right) / MAXIMUM_BAR_PIXELS;
        if (!(metresPerPixel > 0)) {
            return;
        }
        long metres = getScaleLength(metresPerPixel * MAXIMUM_BAR_PIXELS);
        int barPixels = (int) Math.round(metres / metresPerPixel);
        String label = metres >= 1000 ? metres / 1000 + " km" : metres + " m";

        g2.setStroke(new BasicStroke(2));
        for (Color colour : new Color[]{Color.WHITE, Color.BLACK}) {
            // A white outline first keeps the bar readable on dark tiles.
            int offset = colour == Color.WHITE ? 1 : 0;
            g2.setColor(colour);
            g2.drawLine(MARGIN + offset, y + offset, MARGIN + barPixels + offset, y + offset);
            g2.drawLine(MARGIN + offset, y - TICK_HEIGHT + offset, MARGIN + offset, y + offset);
            g2.drawLine(MARGIN + barPixels + offset, y - TICK_HEIGHT + offset, MARGIN + barPixels + offset, y + offset);
            g2.drawString(label, MARGIN + 4 + offset, y - TICK_HEIGHT - 2 + offset);
        }
    }

    /**
     * The largest 1, 2 or 5 times a power of ten that is at most maximumMetres, e.g. 420 gives 200.
     */
    private static long getScaleLength(double maximumMetres) {
        long power = 1;
        while (power * 10 <= maximumMetres) {
            power *= 10;
        }
        if (power * 5 <= maximumMetres) {
            return power * 5;
        }
        if (power * 2 <= maximumMetres) {
            return power * 2;
        }
        return power;
    }
}
