/*
 * Tracks the mouse over the map and highlights the nearest point of interest when it lies within
 * 30 screen pixels of the pointer. registerPlugin creates one highlighter and hands it both to the
 * map as a painter and to a mouse listener. On each mouse move the listener asks the adventure
 * state for the nearest point and checks its pixel distance. It then posts a
 * MouseOverLocationEvent with that location or null, stores the same value in the highlighter and
 * requests a repaint, which makes the highlighter circle the stored location.
 */
package talveno.adventure.plugins;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.events.MouseOverLocationEvent;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.Location;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelMouseAdapter;
import talveno.osm.mappanel.MapPanelMouseListener;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;

/**
 * This plugin allows the user to browse points of interest. When the user
 * hovers the mouse over a nearby point of interest, it is highlighted and
 * a mouse-over event is posted for it.
 */
public class PointsOfInterestBrowserPlugin implements AdventurePlugin {
  /**
   * Measured in screen pixels, not metres, so the ground distance it covers shrinks as the map
   * zooms in.
   */
  private static final int POI_PIXEL_DISTANCE_LIMIT = 30;

  @Override
  public void registerPlugin(API api) {
    // The same instance is passed to the painter list and to the listener, so the location set on
    // a mouse move is the one drawn on the next paint.
    PointOfInterestHighlighter pointsOfInterestHighlighter = new PointOfInterestHighlighter();
    api.map().addMapPanelPainter(pointsOfInterestHighlighter);
    api.getMapPanel().addMapPanelMouseListener(getMapPanelMouseListener(api, pointsOfInterestHighlighter));
  }
  private MapPanelMouseListener getMapPanelMouseListener(
      API api,
      PointOfInterestHighlighter pointsOfInterestHighlighter) {
    return new MapPanelMouseAdapter() {
      @Override
      public void mouseMoved(double lat, double lng, MouseEvent mouseEvent) {
        Coordinate mouseCoordinate = new CoordinateImpl(lat, lng);
        // Stays null unless the nearest point passes the distance test; null is still posted and
        // stored, which clears the highlight when the pointer moves away.
        Location nearbyPointOfInterest = null;
        Location nearestLocation = api.getAdventureState().nearestPointOfInterest(
            mouseCoordinate);
        if (nearestLocation != null) {
          // Both positions are converted to pixel points before comparing, so for example 25 px
          // apart is highlighted while 31 px apart is not.
          if (api.getMapPanel().getPixelPoint(nearestLocation).distance(
              api.getMapPanel().getPixelPoint(mouseCoordinate)) <= POI_PIXEL_DISTANCE_LIMIT) {
            nearbyPointOfInterest = nearestLocation;
          }
        }
        api.events().postEvent(new MouseOverLocationEvent(nearbyPointOfInterest));
        pointsOfInterestHighlighter.setDisplayedLocation(nearbyPointOfInterest);
        // Setting the field alone does not redraw the map, so the repaint is what makes the circle
        // appear or disappear.
        api.ui().repaint();
      }
    };
  }
  
  /**
   * Draws a highlight circle around a point of interest.
   */
  private static class PointOfInterestHighlighter implements MapPanelPainter {
    /**
     * Diameter in pixels; subtracting half centres the oval, so a point at (100, 50) gives a 20×20
     * box starting at (90, 40).
     */
    private static final int CIRCLE_WIDTH = 20;
    private Location displayedLocation;
    
    public void setDisplayedLocation(Location displayedLocation) {
      this.displayedLocation = displayedLocation;
    }

    @Override
    public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
      // Null means no point is close enough to the pointer, so nothing is drawn.
      if (displayedLocation == null) {
        return;
      }
      Point point = mapPanel.getPixelPoint(displayedLocation);
      g2.drawOval(
          point.getX() - (CIRCLE_WIDTH / 2),
          point.getY() - (CIRCLE_WIDTH / 2),
          CIRCLE_WIDTH,
          CIRCLE_WIDTH);
    }
  }
}
