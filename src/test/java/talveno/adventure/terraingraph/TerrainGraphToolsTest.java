/*
 * Runs the terrain graph tools, Main and SelfTest, in child JVMs and checks exit codes, printed
 * output and written files, then reads ESRI ASCII grids directly through Grid.readAsc. A synthetic
 * run of size 400 must write base.geojson with ridges, base.png and base-dem.asc 400 cells wide.
 * Running with no arguments must print usage and exit 2, and an unknown option must be refused.
 */
package talveno.adventure.terraingraph;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerrainGraphToolsTest {
  @TempDir Path dir;

  /** Runs a main class in its own JVM, as the README does; returns exit code and output. */
  static Object[] run(String mainClass, String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), mainClass));
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    return new Object[] {p.waitFor(), out};
  }

  @Test
  void syntheticRunWritesGeoJsonPngAndDem() throws Exception {
    String base = dir.resolve("t").toString();
    Object[] r = run("talveno.adventure.terraingraph.Main", "--synthetic", "400", "--out", base);
    assertEquals(0, r[0], (String) r[1]);
    assertTrue(((String) r[1]).contains("PEAK"), (String) r[1]);
    String json = Files.readString(Path.of(base + ".geojson"));
    assertTrue(json.contains("FeatureCollection") && json.contains("RIDGE"), json.substring(0, 200));
    assertTrue(Files.size(Path.of(base + ".png")) > 0);
    assertEquals(400, Grid.readAsc(Path.of(base + "-dem.asc"), 0).w);
  }

  @Test
  void selfTestPasses() throws Exception {
    Object[] r = run("talveno.adventure.terraingraph.SelfTest", "600");
    assertEquals(0, r[0], (String) r[1]);
    assertTrue(((String) r[1]).contains("ALL CHECKS PASSED"));
  }

  @Test
  void noInputPrintsUsageAndExitsTwo_unknownOptionRefused() throws Exception {
    Object[] r = run("talveno.adventure.terraingraph.Main");
    assertEquals(2, r[0]);
    assertTrue(((String) r[1]).contains("Usage"));
    r = run("talveno.adventure.terraingraph.Main", "--bogus", "1");
    assertNotEquals(0, r[0]);
    assertTrue(((String) r[1]).contains("Unknown option --bogus"));
  }

  @Test
  void ascGridReadsNodataAsNaNAndCentreOrigin() throws IOException {
    Path asc = dir.resolve("g.asc");
    // The origin is given as a cell centre, so the lower-left corner is 101 - 2 / 2 = 100. The six
    // values are read across line breaks: z[2] is the -9999 no-data value and becomes NaN, and
    // z[5] is the 6 on the last line.
    Files.writeString(asc, "ncols 3\nnrows 2\nxllcenter 101\nyllcenter 201\ncellsize 2\n"
        + "NODATA_value -9999\n1 2 -9999\n4 5\n6\n");
    Grid g = Grid.readAsc(asc, 0);
    assertEquals(100, g.xll);
    assertTrue(Float.isNaN(g.z[2]));
    assertFalse(g.land(2));
    assertEquals(6f, g.z[5]);
    // With no origin lines and only five values for six cells, reading must fail with IOException.
    Files.writeString(asc, "ncols 3\nnrows 2\ncellsize 2\n1 2 3\n4 5\n");
    assertThrows(IOException.class, () -> Grid.readAsc(asc, 0));
  }
}
