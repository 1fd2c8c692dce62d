/*
 * Checks CoordinateTranslator's projection from latitude and longitude to UTM-style eastings and
 * northings for EPSG codes. Projected values are checked against a surveyed point, convertGpsToAsc
 * is checked to give whole-metre points, and round trips near Sydney are checked in three zone 56
 * codes and in a northern-hemisphere zone. Codes the translator does not support are rejected.
 */
package talveno.minecraft.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CoordinateTranslatorTest {

  @Test
  void mgaMatchesSurveyReferencePoint() {
    // Flinders Peak, the worked example of the GDA technical manual: MGA zone 55.
    CoordinateTranslator mga55 = CoordinateTranslator.getCoordinateTranslatorFromEPSGCode("28355");
    // Degrees, minutes and seconds turned into decimal degrees, negative for south.
    double[] en = mga55.toProjected(-(37 + 57 / 60.0 + 3.7203 / 3600), 144 + 25 / 60.0 + 29.5244 / 3600);
    assertEquals(273741.297, en[0], 0.005);
    assertEquals(5796489.777, en[1], 0.005);
    // 273741.297 becomes 273741 and 5796489.777 becomes 5796489, so the fraction is dropped, not
    // rounded.
    assertEquals(new Point(273741, 5796489), mga55.convertGpsToAsc(new CoordinateImpl(-37.95103342, 144.42486789)));
  }

  @Test
  void sydneyRoundTripWithinAMetre() {
    Coordinate sydney = new CoordinateImpl(-33.8688, 151.2093);
    // The padded " 7856 " shows that codes are read after trimming surrounding spaces.
    for (String code : new String[] {"28356", " 7856 ", "32756"}) {
      CoordinateTranslator zone56 = CoordinateTranslator.getCoordinateTranslatorFromEPSGCode(code);
      Point asc = zone56.convertGpsToAsc(sydney);
      assertEquals(334_000, asc.getX(), 1000);
      assertEquals(6_251_000, asc.getY(), 1000);
      Coordinate back = zone56.convertAscToGps(asc.getX(), asc.getY());
      assertEquals(0, distance(sydney, back), 1.5);
    }
    // Northern hemisphere, NAD83 zone 10: no false northing.
    CoordinateTranslator utm10 = CoordinateTranslator.getCoordinateTranslatorFromEPSGCode("26910");
    // Easting 500000 lies on the zone's central meridian, so longitude must come back as exactly
    // -123.
    Coordinate back = utm10.convertAscToGps(500000, 4_000_000);
    assertEquals(-123, back.getLongitude(), 1e-9);
    // The latitude is nudged north by 1e-8 so that dropping the fraction lands on 4,000,000 and
    // not on 3,999,999 from rounding error.
    assertEquals(new Point(500000, 4_000_000), utm10.convertGpsToAsc(new CoordinateImpl(back.getLatitude() + 1e-8, -123)));
  }

  @Test
  void unsupportedCodesAreRejected() {
    assertThrows(IllegalArgumentException.class, () -> CoordinateTranslator.getCoordinateTranslatorFromEPSGCode("4326"));
    assertThrows(IllegalArgumentException.class, () -> CoordinateTranslator.getCoordinateTranslatorFromEPSGCode("MGA56"));
  }

  /**
   * Flat-earth approximation in metres on a 6,371 km sphere, good enough for the metre-scale gaps
   * checked here.
   */
  static double distance(Coordinate a, Coordinate b) {
    double dy = Math.toRadians(a.getLatitude() - b.getLatitude()) * 6371000;
    double dx = Math.toRadians(a.getLongitude() - b.getLongitude()) * 6371000 * Math.cos(Math.toRadians(a.getLatitude()));
    return Math.hypot(dx, dy);
  }
}
