/*
 * Draws campsite icons with their names, and drinking-water tap icons, for points of interest
 * inside the visible map area, but only when the map is zoomed in far enough. Each paint reads the
 * points from the adventure source and stops early if the painter is disabled or no points exist.
 * Both icon images are loaded on first use and kept in static fields, so every instance shares one
 * copy.
 */
package talveno.adventure.plugins;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import talveno.adventure.AdventureSource;
import talveno.adventure.GuiUtils;
import talveno.adventure.PointsOfInterest;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;

class PointsOfInterestPainter implements MapPanelPainter {
  private static final int CAMPSITE_MIN_ZOOM = 16;
  private static final int WATER_MIN_ZOOM = 17;
  
  /**
   * Static and filled lazily by the getters below; stays null until a paint at a high enough zoom
   * first needs it.
   */
  private static BufferedImage TAP_IMAGE;
  private static BufferedImage CAMPSITE_IMAGE;

  private AdventureSource adventureSource;

  private boolean enabled;

  public PointsOfInterestPainter(AdventureSource adventureSource) {
    this.adventureSource = adventureSource;
    // Painters start enabled; setEnabled(false) makes paintOnMap return before reading any data.
    enabled = true;
  }

  void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
    if (!enabled) {
      return;
    }

    PointsOfInterest pointsOfInterest = adventureSource.getAdventure().getPointsOfInterest();
    if (pointsOfInterest == null) {
      return;
    }
    // Turns on text antialiasing for the campsite names; the hint stays set on this Graphics2D for
    // whatever is drawn with it afterwards.
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    // Fetched once per paint; every point outside these bounds is skipped, so off-screen points
    // cost no drawing.
    GeoRectangle bounds = mapPanel.getBoundingBox();

    // Campsites are drawn only from zoom 16 in and taps only from 17 in, so at zoom 16
    // campsites appear without taps.
    if (mapPanel.getNavigationLocation().getZoom() >= CAMPSITE_MIN_ZOOM) {
      for (Location location : pointsOfInterest.getAllMatchingLocations("tourism", "camp_site")) {
        if (bounds.contains(location)) {
          mapPanel.drawImage(g2, getCampsiteImage(), location);
          // Campsites without a name tag get only the icon.
          String campsiteName = location.getTagValue("name");
          if (campsiteName != null) {
            Point pixelPoint = mapPanel.getPixelPoint(location);
            // The name's baseline is placed 10 px below the location's pixel point, so the text
            // sits under the icon's anchor.
            g2.drawString(campsiteName, pixelPoint.getX(), pixelPoint.getY() + 10);
          }
        }
      }
    }

    if (mapPanel.getNavigationLocation().getZoom() >= WATER_MIN_ZOOM) {
      for (Location location : pointsOfInterest.getAllMatchingLocations("amenity", "drinking_water")) {
        if (bounds.contains(location)) {
          mapPanel.drawImage(g2, getTapImage(), location);
        }
      }
    }
  }
  /**
   * The first call reads the image from the classpath resource path; later calls return the cached
   * copy.
   */
  private static BufferedImage getCampsiteImage() {
    if (CAMPSITE_IMAGE == null) {
      CAMPSITE_IMAGE = GuiUtils.getImage("/images/campsite.png");
    }
    return CAMPSITE_IMAGE;
  }

  private static BufferedImage getTapImage() {
    if (TAP_IMAGE == null) {
      TAP_IMAGE = GuiUtils.getImage("/images/water.png");
    }
    return TAP_IMAGE;
  }
}
