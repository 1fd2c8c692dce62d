package talveno.adventure.terraingraph;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * A regular elevation grid, read from and written to the ESRI ASCII grid format.
 *
 * <p>Elevations at or below {@link #seaLevel} are treated as water and never land, so the
 * shoreline becomes a boundary even where the DEM does not flag it with a nodata value.
 */
public final class Grid {
  /** Columns. */
  public final int w;
  /** Rows. */
  public final int h;
  /** Cell size. */
  public final double cell;
  /** West edge (cell-corner / lower-left origin). */
  public final double xll;
  /** South edge. */
  public final double yll;
  /** Land threshold. */
  public final double seaLevel;
  /** Elevations, row-major from the north row, NaN = nodata. */
  public final float[] z;

  /**
   * z must hold exactly w*h values, row-major from the north row. The array is stored as given,
   * not copied, so later writes to it show through.
   */
  public Grid(int w, int h, double cell, double xll, double yll, double seaLevel, float[] z) {
    if (z.length != w * h) {
      throw new IllegalArgumentException("z length " + z.length + " != " + w + "x" + h);
    }
    this.w = w;
    this.h = h;
    this.cell = cell;
    this.xll = xll;
    this.yll = yll;
    this.seaLevel = seaLevel;
    this.z = z;
  }

  /** Whether cell {@code i} is dry land (not NaN, above sea level). */
  public boolean land(int i) {
    float v = z[i];
    // v == v is false only for NaN, so nodata is never land. A cell exactly at seaLevel counts as
    // water.
    return v == v && v > seaLevel;
  }

  /** X coordinate of the center of cell {@code i}. */
  public double x(int i) {
    // Example: xll 100, cell 2, w 10 and i 13 give column 3, so x = 100 + 3.5 * 2 = 107.
    return xll + ((i % w) + 0.5) * cell;
  }

  /** Y coordinate of the center of cell {@code i}. */
  public double y(int i) {
    // Rows count down from the north, so with h 4, row 0 sits at yll + 3.5 * cell.
    return yll + ((h - (i / w) - 0.5)) * cell;
  }

  public static Grid readAsc(Path p, double seaLevel) throws IOException {
    try (BufferedReader r = Files.newBufferedReader(p)) {
      int ncols = -1, nrows = -1;
      double x = 0, y = 0, cs = -1, nodata = Double.NaN;
      boolean xCenter = false;
      boolean yCenter = false;
      String line;
      String firstData = null;
      while ((line = r.readLine()) != null) {
        String t = line.trim();
        if (t.isEmpty()) continue;
        char c0 = t.charAt(0);
        // The first line that starts like a number ends the header and is parsed below as data.
        if (Character.isDigit(c0) || c0 == '-' || c0 == '+' || c0 == '.') {
          firstData = t;
          break;
        }
        String[] kv = t.split("\\s+");
        // Values are read as doubles, so "ncols 100.0" is accepted. A key with no value throws.
        double val = Double.parseDouble(kv[1]);
        switch (kv[0].toLowerCase(Locale.ROOT)) {
          case "ncols" -> ncols = (int) val;
          case "nrows" -> nrows = (int) val;
          case "xllcorner" -> x = val;
          case "yllcorner" -> y = val;
          case "xllcenter" -> { x = val; xCenter = true; }
          case "yllcenter" -> { y = val; yCenter = true; }
          case "cellsize" -> cs = val;
          case "nodata_value" -> nodata = val;
          default -> throw new IOException("Unsupported header key: " + kv[0]);
        }
      }
      if (ncols <= 0 || nrows <= 0 || cs <= 0) throw new IOException("Missing ncols/nrows/cellsize header");
      // Center origins move half a cell to the corner form that x() and y() expect.
      if (xCenter) x -= cs / 2;
      if (yCenter) y -= cs / 2;

      float[] z = new float[ncols * nrows];
      int i = 0;
      // Values may wrap across lines freely; only their total count is checked.
      for (line = firstData; line != null; line = r.readLine()) {
        int len = line.length(), pos = 0;
        while (pos < len) {
          while (pos < len && Character.isWhitespace(line.charAt(pos))) pos++;
          if (pos >= len) break;
          int s = pos;
          while (pos < len && !Character.isWhitespace(line.charAt(pos))) pos++;
          double v = Double.parseDouble(line.substring(s, pos));
          if (i >= z.length) throw new IOException("Too many values in grid");
          // Without a NODATA_value header, nodata stays NaN, which equals nothing, so every value
          // is kept.
          z[i++] = (v == nodata) ? Float.NaN : (float) v;
        }
      }
      if (i != z.length) throw new IOException("Expected " + z.length + " values, read " + i);
      return new Grid(ncols, nrows, cs, x, y, seaLevel, z);
    }
  }

  /** Writes an ESRI ASCII grid. */
  public void writeAsc(Path p) throws IOException {
    try (BufferedWriter out = Files.newBufferedWriter(p)) {
      // Always writes corner origins and -9999 as nodata, whatever the input used.
      out.write(
          "ncols " + w + "\nnrows " + h + "\nxllcorner " + xll + "\nyllcorner " + yll
              + "\ncellsize " + cell + "\nNODATA_value -9999\n");
      StringBuilder sb = new StringBuilder();
      for (int r = 0; r < h; r++) {
        sb.setLength(0);
        for (int c = 0; c < w; c++) {
          float v = z[r * w + c];
          if (c > 0) sb.append(' ');
          // Locale.ROOT keeps '.' as the decimal mark. Elevations are rounded to two decimals.
          sb.append(v == v ? String.format(Locale.ROOT, "%.2f", v) : "-9999");
        }
        sb.append('\n');
        out.write(sb.toString());
      }
    }
  }
}
