/*
 * Checks the osm geometry types. It covers distances in metres, bounding boxes built from two
 * corners in either order with their edge rules, and Walk's locations, bounding box, OSM ids,
 * reverse and copy. It also checks how Street and Location read their tags. The loc and street
 * helpers build located vertices and add weighted edges to a jgrapht pseudograph, where parallel
 * edges between the same two locations are allowed.
 */
package talveno.osm;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.jgrapht.Graph;
import org.jgrapht.graph.DirectedWeightedPseudograph;
import org.junit.jupiter.api.Test;

class GeometryTest {

  static Location loc(String id, double lat, double lng) {
    Location l = new Location(lat, lng);
    l.setID(id);
    return l;
  }

  /**
   * addVertex leaves an existing vertex alone, so streets can share endpoints. The edge weight is
   * set separately from the Street object.
   */
  static Street street(Graph<Location, Street> g, String id, Location a, Location b, double weight) {
    Street s = new Street(id, a, b, List.of(a, b), Map.of("highway", "residential"));
    g.addVertex(a);
    g.addVertex(b);
    g.addEdge(a, b, s);
    g.setEdgeWeight(s, weight);
    return s;
  }

  @Test
  void distanceInMetres() {
    Coordinate sydney = new CoordinateImpl(-33.8688, 151.2093);
    // Spaces around the comma and the numbers are tolerated.
    Coordinate melbourne = CoordinateImpl.fromCommaString(" -37.8136 , 144.9631");
    assertEquals(713_400, sydney.distanceInMetres(melbourne), 1500);
    assertEquals(111_195, new CoordinateImpl(10, 20).distanceInMetres(new CoordinateImpl(11, 20)), 1);
    assertEquals(111_195, Geography.latitudeToMetres(1), 1);
    // At 60° latitude one degree of longitude is half a degree of latitude, since cos 60° = 0.5.
    assertEquals(111_195 / 2.0, Geography.longitudeToMetres(1, 60), 1);
  }

  @Test
  void boundingBoxesTakeCornersInAnyOrder() {
    GeoRectangle box = GeoRectangle.getBoundingBox(new CoordinateImpl(-34, 151), new CoordinateImpl(-33, 150));
    // The corners (-34, 151) and (-33, 150) give a south-west origin of (-34, 150), 1° wide and
    // high, with maxX 151 and maxY -33.
    assertEquals(List.of(-34.0, 150.0, 1.0, 1.0, 151.0, -33.0),
        List.of(box.getLatitude(), box.getLongitude(), box.getWidth(), box.getHeight(), box.getMaxX(), box.getMaxY()));
    assertEquals(-33.0, box.getTopLeft().getLatitude());
    assertEquals(150.0, box.getTopLeft().getLongitude());
    // West and north edges are in, east and south edges out (grids are indexed from the north-west).
    assertTrue(box.contains(new CoordinateImpl(-33, 150)));
    // Latitude -34 lies on the south edge, which is outside.
    assertFalse(box.contains(new CoordinateImpl(-34, 150.5)));
    // Longitude 151 lies on the east edge, which is outside.
    assertFalse(box.contains(new CoordinateImpl(-33.5, 151)));
    // A box starting at 150.9 overlaps by 0.1°, while one starting at exactly 151 only touches the
    // east edge and does not intersect.
    assertTrue(box.intersects(new GeoRectangle(-33.5, 150.9, 1, 1)));
    assertFalse(box.intersects(new GeoRectangle(-33.5, 151, 1, 1)));

    // 2000 is the side length in metres, as the two distance checks below show.
    GeoRectangle centred = GeoRectangle.getBoundingBoxFromCentre(-33.8, 151.0, 2000);
    assertEquals(2000, centred.getBottomLeft().distanceInMetres(centred.getTopLeft()), 1);
    assertEquals(2000, centred.getBottomLeft().distanceInMetres(centred.getBottomRight()), 1);
    assertEquals(-33.8, centred.getCentreCoordinate().getLatitude(), 1e-9);
  }

  @Test
  void walkBoundingBoxReverseAndCopy() {
    Graph<Location, Street> g = new DirectedWeightedPseudograph<>(Street.class);
    Location a = loc("1", -33.80, 151.00), b = loc("2", -33.81, 151.02), c = loc("3", -33.79, 151.01);
    // Street 99 runs b to a with weight 1, lighter than street 10's own return edge with weight 6;
    // the reverse must still pick ba by its id, giving 6 + 8 = 14.
    Street ab = street(g, "10", a, b, 5), bc = street(g, "11", b, c, 7);
    street(g, "99", b, a, 1);
    Street ba = street(g, "10", b, a, 6), cb = street(g, "11", c, b, 8);

    // 12 is the walk's weight, 5 + 7.
    Walk walk = new Walk(g, List.of(ab, bc), null, 12);
    assertEquals(List.of(a, b, c), walk.getAllLocations());
    GeoRectangle box = walk.getBoundingBox();
    assertEquals(-33.81, box.getLatitude(), 1e-12);
    assertEquals(-33.79, box.getMaxY(), 1e-12);
    assertEquals(151.02, box.getMaxX(), 1e-12);
    assertEquals(List.of("10", "11"), List.copyOf(walk.getOpenStreetMapIDs()));

    Walk back = walk.reverse();
    assertEquals(List.of(cb, ba), back.getEdgeList());
    assertEquals(c, back.getStartVertex());
    assertEquals(14, back.getWeight());

    // The copy has its own edge list: clearing it leaves the original's two edges, and an empty
    // walk has no bounding box.
    Walk copy = Walk.copyWalk(walk);
    copy.getEdgeList().clear();
    assertEquals(2, walk.getEdgeList().size());
    assertNull(Walk.copyWalk(null));
    assertNull(copy.getBoundingBox());

    // A street with no way back in the graph is walked back along a reversed copy.
    g.removeEdge(cb);
    // With cb gone, reverse still yields an edge from c to b.
    assertEquals(List.of(c, b), walk.reverse().getEdgeList().getFirst().getAllLocations());
  }

  @Test
  void streetAndLocationTagRules() {
    Location a = new Location(-33.80, 151.00), b = new Location(-33.80, 151.01), c = new Location(-33.81, 151.01);
    // A null id becomes a generated id beginning with C. access=private with foot=yes still counts
    // as public access, a track with no surface is unpaved, and missing tags read as "".
    Street s = new Street(null, a, c, List.of(a, b, c), Map.of("highway", "track", "access", "private", "foot", "yes"));
    assertEquals(a.distance(b) + b.distance(c), s.getLengthInMetres(), 1e-9);
    assertEquals("", s.getTagValue("surface"));
    assertEquals("", s.getName());
    assertFalse(s.isPaved());
    assertTrue(s.isPublicAccess());
    assertTrue(s.getId().startsWith("C"));
    assertFalse(new Street("1", a, b, List.of(a, b), Map.of("access", "no")).isPublicAccess());
    // A path counts as paved here because its surface tag is asphalt.
    assertTrue(new Street("1", a, b, List.of(a, b), Map.of("highway", "path", "surface", "asphalt")).isPaved());
    assertTrue(new Street("1", a, b, List.of(a, b), Map.of("waterway", "stream")).isWaterway());

    // A location has no tag map until a tag is added: getTagValue gives null, while getTagString
    // gives "".
    assertNull(a.getTags());
    assertNull(a.getTagValue("name"));
    assertEquals("", a.getTagString("name"));
    a.addTag("name", "Camp");
    assertEquals("Camp", a.getTagValue("name"));
    // Elevation is negative until one is set.
    assertTrue(a.getElevation() < 0);
    // Locations made without an id get distinct OSM ids, and each keeps the same id on every call.
    assertNotEquals(a.getOpenStreetMapID(), b.getOpenStreetMapID());
    assertEquals(a.getOpenStreetMapID(), a.getOpenStreetMapID());
  }
}
