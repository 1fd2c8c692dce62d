package talveno.adventure.plugins;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Collections;
import java.util.List;

import talveno.adventure.search.SearchResult;
import talveno.osm.GeoRectangle;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;

/**
 * Rings each search result in view and writes its name beside it.
 */
class SearchResultsPainter implements MapPanelPainter {

  private static final int CIRCLE_WIDTH = 16;

  /**
   * Set from the online search's thread and read while painting, so the list is replaced whole.
   */
  private volatile List<SearchResult> searchResults = Collections.emptyList();

  public void setSearchResults(List<SearchResult> searchResults) {
    this.searchResults = List.copyOf(searchResults);
  }

  public void clear() {
    searchResults = Collections.emptyList();
  }

  @Override
  public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
    GeoRectangle view = mapPanel.getBoundingBox();
    g2.setColor(Color.MAGENTA);
    for (SearchResult result : searchResults) {
      if (view.contains(result.getCoordinate())) {
        Point point = mapPanel.getPixelPoint(result.getCoordinate());
        g2.drawOval(point.getX() - CIRCLE_WIDTH / 2, point.getY() - CIRCLE_WIDTH / 2, CIRCLE_WIDTH, CIRCLE_WIDTH);
        g2.drawString(result.getName(), point.getX() + CIRCLE_WIDTH, point.getY() + 4);
      }
    }
  }
}
