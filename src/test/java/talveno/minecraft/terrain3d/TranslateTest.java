/*
 * Checks that Translate converts rectangles and coordinates between the osm and core types and
 * back without loss: the core rectangle's top-left latitude is the osm maxY, its bottom-right
 * longitude is the osm maxX, and both round trips return identical values.
 */
package talveno.minecraft.terrain3d;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;

class TranslateTest {

  @Test
  void roundTripsKeepEveryEdgeAndCorner() {
    GeoRectangle osm = new GeoRectangle(-33.9, 151.0, 0.2, 0.1);
    talveno.minecraft.core.GeoRectangle core = Translate.fromOsm(osm);
    assertEquals(osm.getMaxY(), core.getTopLeft().getLatitude());
    assertEquals(osm.getMaxX(), core.getBottomRight().getLongitude());
    GeoRectangle back = Translate.toOsm(core);
    assertEquals(osm.toString(), back.toString());

    var coordinate = Translate.toOsm(Translate.fromOsm(new CoordinateImpl(-33.86, 151.2)));
    assertEquals(-33.86, coordinate.getLatitude());
    assertEquals(151.2, coordinate.getLongitude());
  }
}
