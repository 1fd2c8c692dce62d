/*
 * Writes small float GeoTIFFs in EPSG:26911 with a linear height ramp, runs UsgsTileConverter on
 * them in a child JVM, and checks its output. The converter must cut 2000 m tiles as JXL and PNG,
 * write file lists and an HTML sidecar, fill one input's no-data cells from another input, and
 * write 0 where every input is void. Further checks cover the usage exit code, tile names built
 * from the south-west corner, and how valid and clearVoids turn no-data values, NaN and -500 into
 * 0.
 */
package talveno.minecraft.terrain3d.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UsgsTileConverterTest {
  @TempDir Path dir;

  /** Height of the made-up terrain at a cell's north-west corner (UTM metres). */
  static float height(double e, double n) {
    // Rises 1 cm per metre east and 2 cm per metre north from 100 m at (500000, 4510000); e.g.
    // (502000, 4512000) gives 100 + 20 + 40 = 160.
    return (float) (100 + (e - 500000) * 0.01 + (n - 4510000) * 0.02);
  }

  /**
   * A float GeoTIFF in EPSG:26911 with 1 m cells from (west, north); cells in the void box get the
   * no-data value (GDAL_NODATA tag when noData is a number, NaN otherwise).
   */
  static void writeGeoTiff(File file, int west, int north, int cols, int rows, float noData, int[] voidBox)
      throws Exception {
    ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false,
        Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
    WritableRaster raster = cm.createCompatibleWritableRaster(cols, rows);
    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < cols; c++) {
        // Image rows run south, so row r sits at northing north - r.
        int e = west + c, n = north - r;
        // The box is {east min, east max, north min, north max}: west and north edges are inside,
        // east and south edges outside.
        boolean isVoid = e >= voidBox[0] && e < voidBox[1] && n > voidBox[2] && n <= voidBox[3];
        raster.setSample(c, r, 0, isVoid ? noData : height(e, n));
      }
    }
    BufferedImage image = new BufferedImage(cm, raster, false, null);
    ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
    TIFFDirectory tags = TIFFDirectory.createFromMetadata(
        writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), writer.getDefaultWriteParam()));
    GeoTIFFTagSet geo = GeoTIFFTagSet.getInstance();
    // GeoTIFF pixel scale: 1 m per cell in both directions.
    tags.addTIFFField(new TIFFField(geo.getTag(33550), TIFFTag.TIFF_DOUBLE, 3, new double[] {1, 1, 0}));
    // GeoTIFF tie point: raster position (0, 0) is placed at (west, north).
    tags.addTIFFField(new TIFFField(geo.getTag(33922), TIFFTag.TIFF_DOUBLE, 6,
        new double[] {0, 0, 0, west, north, 0}));
    // GeoTIFF key directory, whose last entry carries the 26911 EPSG code.
    tags.addTIFFField(new TIFFField(geo.getTag(34735), TIFFTag.TIFF_SHORT, 12,
        new char[] {1, 1, 0, 2, 1024, 0, 1, 1, 3072, 0, 1, 26911}));
    // With NaN as the no-data value no tag is written, so those cells are marked only by being
    // NaN.
    if (!Float.isNaN(noData)) {
      // The value is written as integer text, e.g. "-9999".
      tags.addTIFFField(new TIFFField(new TIFFTag("GDAL_NODATA", 42113, 1 << TIFFTag.TIFF_ASCII),
          TIFFTag.TIFF_ASCII, 1, new String[] {"" + (int) noData}));
    }
    try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
      writer.setOutput(out);
      writer.write(new IIOImage(image, null, tags.getAsMetadata()));
    }
  }

  /**
   * Same child-JVM runner as the terrain graph tests: merged output read before waitFor, returning
   * {exit code, output}.
   */
  static Object[] run(String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), UsgsTileConverter.class.getName()));
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    return new Object[] {p.waitFor(), out};
  }

  /** Height of output pixel (i, j) of a PNG tile, decoded as TerrainCompressor stores it (scale 3). */
  static double pixel(Raster png, int i, int j) {
    // E.g. a sample of 1980 decodes to 1980 / 3 - 500 = 160 m.
    return png.getSample(i, j, 0) / 3.0 - 500;
  }

  @Test
  void convertsTwoOverlappingGeoTiffsIntoTilesSidecarsAndFileLists() throws Exception {
    Path in = Files.createDirectories(dir.resolve("in"));
    Path out = dir.resolve("out");
    // a.tif covers tiles 500000 and 502000 with a GDAL_NODATA hole east of 503000 that b.tif fills,
    // b.tif covers 502000 only; both are void (NaN in b) in a 100 m box: 0 m in the tile.
    writeGeoTiff(in.resolve("a.tif").toFile(), 499995, 4512005, 4010, 2010, -9999f,
        new int[] {503000, 505000, 4509000, 4513000});
    // b.tif spans eastings 501995 to 504005 and only the 502000 tile; its NaN box (503500 to
    // 503600 east, 4511000 to 4511100 north) lies inside a.tif's -9999 box, so no input has data
    // there.
    writeGeoTiff(in.resolve("b.tif").toFile(), 501995, 4512005, 2010, 2010, Float.NaN,
        new int[] {503500, 503600, 4511000, 4511100});
    Object[] r = run("--input", in.toString(), "--output", out.toString(), "--prefix", "Ridge", "--world", "w1");
    String log = (String) r[1];
    assertEquals(0, r[0], log);
    assertTrue(log.contains("Covered extent (EPSG:26911)") && log.contains("For WorldRegistry: box("), log);

    // The names join the tiles' south-west easting and northing in kilometres (500 and 4510) with
    // zone 11.
    List<String> tiles = List.of("Ridge_5004510_11_0002_0002_2m", "Ridge_5024510_11_0002_0002_2m");
    for (String tile : tiles) {
      assertTrue(Files.size(out.resolve(tile + ".jxl")) > 0, tile);
    }
    // The second tile, starting at easting 502000, is the one where the two inputs overlap.
    Raster middle = ImageIO.read(out.resolve("png/" + tiles.get(1) + ".png").toFile()).getRaster();
    // 1000 pixels across 2000 m gives 2 m pixels.
    assertEquals(1000, middle.getWidth());
    // pixel (i, j) of tile (x0, y0) is the cell at easting x0 + 2i, northing y0 + 2000 - 2j
    assertEquals(height(502000, 4512000), pixel(middle, 0, 0), 0.2);
    // Pixel (600, 750) is easting 502000 + 1200 = 503200 and northing 4512000 - 1500 = 4510500,
    // inside a.tif's hole, so the value must come from b.tif.
    assertEquals(height(503200, 4510500), pixel(middle, 600, 750), 0.2); // filled from b.tif
    // Pixel (780, 460) is easting 503560 and northing 4511080, inside both void boxes.
    assertEquals(0, pixel(middle, 780, 460), 0.2); // void in both
    // Each list names the tiles in order, then the HTML sidecar.
    assertEquals(List.of(tiles.get(0) + ".png", tiles.get(1) + ".png", "w1_png.html"),
        Files.readAllLines(out.resolve("png/fileList_w1_png.txt")));
    assertEquals(List.of(tiles.get(0) + ".jxl", tiles.get(1) + ".jxl", "w1.html"),
        Files.readAllLines(out.resolve("fileList_w1.txt")));
    assertEquals("<html><body><p>EPSG Code: 26911</p></body></html>", Files.readString(out.resolve("w1.html")).trim());
  }

  @Test
  void missingOptionPrintsUsageAndExitsTwo() throws Exception {
    // --output is missing, so the converter must print usage and exit with code 2.
    Object[] r = run("--input", dir.toString(), "--prefix", "P", "--world", "W");
    assertEquals(2, r[0]);
    assertTrue(((String) r[1]).startsWith("Usage: UsgsTileConverter"), (String) r[1]);
  }

  @Test
  void tileNameComesFromItsSouthWestCornerAndVoidsBecomeZero() {
    assertEquals("P_5004508_11_0002_0002_2m.png", UsgsTileConverter.tileFilename("P", 500000, 4508000, 11, ".png"));
    // An easting of 98000 is refused.
    assertThrows(IllegalArgumentException.class, () -> UsgsTileConverter.tileFilename("P", 98000, 4508000, 11, ".png"));
    // The four inputs are a value equal to the no-data number, -500 with a NaN no-data value, NaN
    // itself, and -499; after clearVoids only -499 survives and the others are 0.
    float[][] data = {{UsgsTileConverter.valid(-9999f, -9999), UsgsTileConverter.valid(-500f, Double.NaN),
        UsgsTileConverter.valid(Float.NaN, -9999), UsgsTileConverter.valid(-499f, -9999)}};
    UsgsTileConverter.clearVoids(data);
    assertArrayEquals(new float[] {0, 0, 0, -499}, data[0]);
  }
}
