package talveno.adventure.plugins;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import talveno.adventure.Adventure;
import talveno.adventure.AdventureSource;
import talveno.osm.GeoRectangle;
import talveno.osm.mapfetch.FileOSMTileCache;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;
import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * Outlines each map data tile of the adventure and writes in the corner of its part in view the
 * tile and the date of its data, red when older than 180 days.
 */
class TileDatePainter implements MapPanelPainter {
	private static final int TILE_AGE_THRESHOLD_IN_DAYS = 180;

	private final AdventureSource adventureSource;
	private final FileOSMTileCache osmTileCache;
	private boolean enabled;

	public TileDatePainter(AdventureSource adventureSource, FileOSMTileCache osmTileCache) {
		this.adventureSource = adventureSource;
		this.osmTileCache = osmTileCache;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
		Adventure adventure = adventureSource.getAdventure();
		if (!enabled || adventure == null) {
			return;
		}
		g2.setStroke(new BasicStroke(2));
		for (SlippyTileNumber tile : adventure.getTileList()) {
			GeoRectangle bounds = tile.getBounds().asGeoRectangle();
			File file = osmTileCache.getFile(tile);
			String text = "Tile " + tile + ": not in the cache";
			g2.setColor(Color.RED);
			if (file.isFile()) {
				LocalDate date = LocalDate.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneId.systemDefault());
				long ageInDays = ChronoUnit.DAYS.between(date, LocalDate.now());
				text = "Tile " + tile + ": " + date + " (" + ageInDays + " days old)";
				if (ageInDays <= TILE_AGE_THRESHOLD_IN_DAYS) {
					g2.setColor(Color.BLUE);
				}
			}
			mapPanel.drawRectangle(g2, bounds);
			// The text goes in the top-left corner of the part of the tile in view.
			Point topLeft = mapPanel.getPixelPoint(bounds.getTopLeft());
			Point bottomRight = mapPanel.getPixelPoint(bounds.getBottomRight());
			if (bottomRight.getX() > 0 && bottomRight.getY() > 0) {
				g2.drawString(text, Math.max(topLeft.getX(), 0) + 5, Math.max(topLeft.getY(), 0) + 15);
			}
		}
	}
}
