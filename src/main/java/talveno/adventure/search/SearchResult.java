package talveno.adventure.search;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;

/**
 * One place found by a search: its name, a short description of what it is, where it is and,
 * when the place has an extent, the box that holds it (null for a point).
 */
public class SearchResult {

  private final String name;
  private final String description;
  private final Coordinate coordinate;
  private final GeoRectangle boundingBox;

  public SearchResult(String name, String description, Coordinate coordinate, GeoRectangle boundingBox) {
    this.name = name;
    this.description = description;
    this.coordinate = coordinate;
    this.boundingBox = boundingBox;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public Coordinate getCoordinate() {
    return coordinate;
  }

  public GeoRectangle getBoundingBox() {
    return boundingBox;
  }

  @Override
  public String toString() {
    return name;
  }
}
