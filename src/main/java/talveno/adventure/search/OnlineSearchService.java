package talveno.adventure.search;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;

/**
 * Finds places anywhere in the world by name with the OpenStreetMap geocoder (Nominatim), whose
 * XML answer is a searchresults element holding one place element for each place found.
 */
public class OnlineSearchService {

  private static final String SEARCH_URL = "https://nominatim.openstreetmap.org/search?format=xml&limit=20&q=";
  private static final int TIMEOUT_MS = 30000;

  /**
   * An HTTP error or a network failure is an IOException, an answer that is not XML a
   * ParsingException.
   */
  public List<SearchResult> search(String phrase) throws IOException, ParsingException {
    HttpURLConnection connection = (HttpURLConnection) URI.create(
        SEARCH_URL + URLEncoder.encode(phrase.trim(), StandardCharsets.UTF_8)).toURL().openConnection();
    Document document;
    try {
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      // The geocoder's usage policy asks every client to name itself.
      connection.setRequestProperty("User-Agent", "talveno route planner");
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        throw new IOException("The geocoder answered HTTP " + status + " for \"" + phrase + "\"");
      }
      try (InputStream in = connection.getInputStream()) {
        document = new Builder().build(in);
      }
    } finally {
      connection.disconnect();
    }
    List<SearchResult> results = new ArrayList<>();
    Elements places = document.getRootElement().getChildElements("place");
    for (int i = 0; i < places.size(); i++) {
      Element place = places.get(i);
      CoordinateImpl coordinate = new CoordinateImpl(Double.parseDouble(place.getAttributeValue("lat")),
          Double.parseDouble(place.getAttributeValue("lon")));
      results.add(new SearchResult(place.getAttributeValue("display_name"),
          place.getAttributeValue("class") + "=" + place.getAttributeValue("type"), coordinate,
          getBoundingBox(place.getAttributeValue("boundingbox"))));
    }
    return results;
  }

  /**
   * The box is given as "south,north,west,east"; null when the place has none.
   */
  private static GeoRectangle getBoundingBox(String box) {
    if (box == null) {
      return null;
    }
    String[] edges = box.split(",");
    double south = Double.parseDouble(edges[0]);
    double north = Double.parseDouble(edges[1]);
    double west = Double.parseDouble(edges[2]);
    double east = Double.parseDouble(edges[3]);
    return new GeoRectangle(south, west, east - west, north - south);
  }
}
