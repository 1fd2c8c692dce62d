/*
 * Checks that OnlineSearchService.search turns the geocoder's answer for "wattle street" into
 * exactly one SearchResult carrying a name, a tag description, a centre and a bounding box, and
 * that an unknown query yields an empty list.
 */
package talveno.adventure.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import talveno.StandIn;

class OnlineSearchServiceTest {

  @Test
  void geocoderAnswersFromTheStandIn() throws Exception {
    StandIn.ensureRunning();
    List<SearchResult> results = new OnlineSearchService().search("wattle street");
    assertEquals(1, results.size());
    SearchResult street = results.getFirst();
    assertTrue(street.getName().startsWith("Wattle Street"), street.getName());
    assertEquals("highway=residential", street.getDescription());
    assertEquals(-33.801, street.getCoordinate().getLatitude(), 1e-6);
    // The bounding box's longitude is its west edge and getMaxX its east edge.
    assertEquals(150.9975, street.getBoundingBox().getLongitude(), 1e-6);
    assertEquals(151.015, street.getBoundingBox().getMaxX(), 1e-6);
    assertTrue(new OnlineSearchService().search("no such place").isEmpty());
  }
}
