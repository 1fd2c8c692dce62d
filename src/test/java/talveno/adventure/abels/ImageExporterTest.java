/*
 * Runs ImageExporter in its own JVM against a temporary dropbox folder that holds a tab-separated
 * peak list and a white PNG background, then reads back the map image it writes. The folder is
 * passed through the abels.dropbox system property, and the child's merged output is kept as the
 * message of every assertion. The West peak must get a blue icon with red index and black name
 * labels to its right, while the peak tagged with another region must leave the background
 * untouched.
 */
package talveno.adventure.abels;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageExporterTest {
  @TempDir Path dropbox;

  @Test
  void drawsTheWestRegionsPeaksOntoTheBackground() throws Exception {
    Path book = Files.createDirectories(dropbox.resolve("projects/Sydney Abels Book/Book/SourceDocuments"));
    Path maps = Files.createDirectories(dropbox.resolve("projects/Sydney Abels Book/Maps"));
    // Eight tabs after the Region field give seven empty fields, so the two trailing zeros land in
    // columns 14 and 15, counted from zero.
    String empty = "\t".repeat(8);
    Files.writeString(book.resolve("AbelsBookA5Template_tabs.csv"), String.join("\n",
        "Lat\tLng\tName\t\tIndex\t\tRegion",
        "-33.5\t150.0\tMount Alpha\t\t7\t\tWest" + empty + "0\t0",
        "-33.6\t149.8\tDelta Knob\t\t8\t\tOther" + empty + "0\t0"));
    BufferedImage background = new BufferedImage(900, 800, BufferedImage.TYPE_INT_RGB);
    background.getGraphics().fillRect(0, 0, 900, 800); // white
    ImageIO.write(background, "png", maps.resolve("West845000.png").toFile());

    // The West bounds span 149.7..150.6 E and -34.0..-33.2, so Mount Alpha lands at (300, 300).
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Dabels.dropbox=" + dropbox, "-cp", System.getProperty("java.class.path"), ImageExporter.class.getName())
        .redirectErrorStream(true).start();
    String log = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), log);
    BufferedImage map = ImageIO.read(maps.resolve("Map_Central.png").toFile());
    assertEquals(900, map.getWidth(), log);
    // The icon is sampled 10 px below Mount Alpha's computed point (300, 300).
    Color icon = new Color(map.getRGB(300, 310));
    assertTrue(icon.getBlue() > 150 && icon.getRed() < 100, "icon at the peak: " + icon);
    // Delta Knob maps to x = (149.8 - 149.7) / 0.9 * 900 = 100 and y = (-33.2 + 33.6) / 0.8 * 800
    // = 400, so this pixel is the same 10 px offset as the icon check and must still be pure
    // white.
    assertEquals(Color.WHITE.getRGB(), map.getRGB(100, 410), "peak of another region is left out");
    int red = 0, black = 0;
    // The window runs from 40 px right of the peak to x = 600, in the rows just above the icon;
    // strong red pixels count as the index label and near-black ones (RGB sum under 60) as the
    // name.
    for (int x = 340; x < 600; x++) {
      for (int y = 260; y < 310; y++) {
        Color c = new Color(map.getRGB(x, y));
        red += c.getRed() > 200 && c.getGreen() < 60 ? 1 : 0;
        black += c.getRed() + c.getGreen() + c.getBlue() < 60 ? 1 : 0;
      }
    }
    assertTrue(red > 20 && black > 100, "index (red) and name (black) labels: " + red + ", " + black);
  }
}
