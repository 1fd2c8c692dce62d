package talveno.adventure.search;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import talveno.adventure.Adventure;
import talveno.adventure.AdventureSource;
import talveno.adventure.PointsOfInterest;
import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.Street;

/**
 * Searches the map data of the current adventure, with no network: the names of its streets and
 * the names and tag values of its points of interest, ignoring case. A street that the map holds
 * in several pieces is one result whose box holds all the pieces.
 */
public class SearchService {

  private final AdventureSource adventureSource;

  public SearchService(AdventureSource adventureSource) {
    this.adventureSource = adventureSource;
  }

  public List<SearchResult> search(String phrase) {
    List<SearchResult> results = new ArrayList<>();
    Adventure adventure = adventureSource.getAdventure();
    String text = phrase.trim().toLowerCase(Locale.ROOT);
    if (adventure == null || text.isEmpty() || adventure.getStreetMap() == null) {
      return results;
    }
    Map<String, List<Street>> streetsByName = new LinkedHashMap<>();
    for (Street street : adventure.getStreetMap().getGraph().edgeSet()) {
      String name = street.getName();
      if (name != null && name.toLowerCase(Locale.ROOT).contains(text)) {
        streetsByName.computeIfAbsent(name, key -> new ArrayList<>()).add(street);
      }
    }
    for (List<Street> pieces : streetsByName.values()) {
      List<Location> locations = new ArrayList<>();
      for (Street piece : pieces) {
        locations.addAll(piece.getAllLocations());
      }
      Street first = pieces.getFirst();
      Location middle = first.getAllLocations().get(first.getAllLocations().size() / 2);
      results.add(new SearchResult(first.getName(), first.getHighwayDescription(), middle,
          GeoRectangle.getBoundingBox(locations.toArray(new Coordinate[0]))));
    }
    // A location is indexed once for each of its tags, so it is matched once.
    Map<Location, SearchResult> places = new LinkedHashMap<>();
    for (Map.Entry<PointsOfInterest.OsmTag, List<Location>> entry
        : adventure.getPointsOfInterest().getLocationIndex().entrySet()) {
      PointsOfInterest.OsmTag tag = entry.getKey();
      for (Location location : entry.getValue()) {
        if (places.containsKey(location) || !tag.getValue().toLowerCase(Locale.ROOT).contains(text)) {
          continue;
        }
        String name = location.getTagValue("name");
        places.put(location, new SearchResult(name != null ? name : tag.getValue(), describe(location, tag), location, null));
      }
    }
    results.addAll(places.values());
    return results;
  }

  /**
   * The matched tag, or for a match on the name the location's first other tag, as key=value.
   */
  private static String describe(Location location, PointsOfInterest.OsmTag matched) {
    if (!matched.getKey().equals("name")) {
      return matched.getKey() + "=" + matched.getValue();
    }
    for (String[] tag : location.getTags()) {
      if (!tag[0].equals("name")) {
        return tag[0] + "=" + tag[1];
      }
    }
    return "";
  }
}
