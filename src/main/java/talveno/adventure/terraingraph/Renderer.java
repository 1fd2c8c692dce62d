/*
 * Renders a debug PNG. The grid is sampled every k cells so the longer side fits maxPx. Land is
 * hillshaded and tinted by elevation, while water and nodata are a flat blue. The graph's edges
 * and vertices are then drawn at pixel scale, with a legend box in the top-left corner. marker
 * supplies the vertex shapes, and zAt supplies the neighbor elevations for shading, clamped at the
 * grid border.
 */
package talveno.adventure.terraingraph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** Debug rendering: hillshaded terrain with the extracted graph drawn over it. */
public final class Renderer {
  private Renderer() {}

  public static void writePng(Grid g, TerrainGraph tg, Path out, int maxPx) throws IOException {
    // Downsample factor is the smallest integer step that fits the longer side into maxPx; e.g.
    // 5000 x 3000 cells with maxPx 1600 gives ceil(3.125)=4, so the image is 1250 x 750.
    int k = Math.max(1, (int) Math.ceil(Math.max(g.w, g.h) / (double) maxPx));
    int W = g.w / k, H = g.h / k;
    BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);

    // Elevation range is taken over land cells only, so water and nodata don't stretch the tint.
    float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
    for (int i = 0; i < g.z.length; i++)
      if (g.land(i)) {
        lo = Math.min(lo, g.z[i]);
        hi = Math.max(hi, g.z[i]);
      }

    double az = Math.toRadians(315), alt = Math.toRadians(45);
    for (int py = 0; py < H; py++)
      for (int px = 0; px < W; px++) {
        // Each pixel samples the top-left cell of its k by k block; the block is not averaged.
        int x = px * k, y = py * k;
        int i = y * g.w + x;
        if (!g.land(i)) {
          img.setRGB(px, py, 0x9FC5E8);
          continue;
        }
        // Hillshade from a central-difference gradient at the sampling step.
        double zl = zAt(g, x - k, y, i), zr = zAt(g, x + k, y, i);
        double zu = zAt(g, x, y - k, i), zd = zAt(g, x, y + k, i);
        // Each difference spans 2k cells; rows grow southward, so zu minus zd is the
        // north-positive gradient.
        double dzdx = (zr - zl) / (2 * k * g.cell);
        double dzdy = (zu - zd) / (2 * k * g.cell);
        double slope = Math.atan(Math.hypot(dzdx, dzdy));
        double aspect = Math.atan2(dzdy, -dzdx);
        double shade = Math.cos(alt) * Math.cos(slope)
            + Math.sin(alt) * Math.sin(slope) * Math.cos(az - Math.PI / 2 - aspect);
        // Slopes facing away go negative and clamp to 0, then everything maps into 0.35..1 so
        // shadowed ground stays visible.
        shade = 0.35 + 0.65 * Math.max(0, shade);
        // The 1e-9 floor keeps land of a single elevation at t=0 rather than dividing by zero.
        double t = (g.z[i] - lo) / Math.max(1e-9, hi - lo); // 0=low .. 1=high
        // Muted earth-tone hypsometric tint.
        int r = (int) (shade * (200 + 40 * t));
        int gg = (int) (shade * (215 - 10 * t));
        int b = (int) (shade * (175 + 30 * t));
        img.setRGB(px, py, (clamp(r) << 16) | (clamp(gg) << 8) | clamp(b));
      }

    // Overlay the graph in pixel space at a readable scale.
    Graphics2D gr = img.createGraphics();
    gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // Stroke and marker scale is 1 up to a 700 px short side and grows linearly beyond that; e.g.
    // a 1400 px short side gives s=2.
    float s = Math.max(1f, Math.min(W, H) / 700f);
    for (TerrainGraph.Edge e : tg.edges) {
      Path2D.Double path = new Path2D.Double();
      for (int j = 0; j < e.cells.length; j++) {
        // Cell centers in column/row units are divided by k to land in downsampled pixel space,
        // with north at the top as in the raster.
        double x = (e.cells[j] % g.w + 0.5) / k;
        double y = (e.cells[j] / g.w + 0.5) / k;
        if (j == 0) path.moveTo(x, y);
        else path.lineTo(x, y);
      }
      switch (e.type) {
        case WATERCOURSE -> {
          gr.setColor(new Color(30, 90, 200));
          // Width grows with Strahler order: order 1 gives s*1.1, order 3 gives s*2.1.
          gr.setStroke(new BasicStroke(s * (0.6f + 0.5f * e.strahler)));
        }
        case RIDGE -> {
          gr.setColor(new Color(150, 20, 20));
          gr.setStroke(new BasicStroke(s * 2.2f));
        }
        case SPUR -> {
          gr.setColor(new Color(230, 120, 0));
          gr.setStroke(new BasicStroke(s * 1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f,
              new float[]{6 * s, 3 * s}, 0));
        }
      }
      gr.draw(path);
    }
    gr.setStroke(new BasicStroke(s));
    for (TerrainGraph.Vertex v : tg.vertices) {
      double x = (v.cell % g.w + 0.5) / k;
      double y = (v.cell / g.w + 0.5) / k;
      // The default radius covers JUNCTION, OUTLET, SPUR_FOOT and SPUR_END.
      float r = switch (v.type) {
        case PEAK -> 7;
        case SADDLE, KNOLL -> 5;
        case SOURCE -> 2;
        default -> 3.5f;
      };
      r *= s;
      // This switch has no default, so a new VertexType will not compile here until it is given a
      // color.
      Color c = switch (v.type) {
        case PEAK -> new Color(200, 0, 0);
        case SADDLE -> new Color(0, 140, 60);
        case KNOLL -> new Color(130, 40, 170);
        case SOURCE -> new Color(110, 170, 255);
        case JUNCTION -> new Color(0, 40, 160);
        case OUTLET -> new Color(0, 0, 80);
        case SPUR_FOOT -> new Color(230, 120, 0);
        case SPUR_END -> new Color(90, 90, 90);
      };
      marker(gr, v.type, x, y, r, c);
    }
    // Legend with representative samples of every drawn type.
    final String[] names = {"Peak", "Saddle", "Knoll", "Junction", "Spur foot",
        "Source", "Spur end", "Watercourse", "Ridge", "Spur"};
    // Row height and font scale with s; the box height fits one row per name plus padding.
    int fs = Math.round(11 * s), lh = Math.round(15 * s);
    gr.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, fs));
    int bx = Math.round(8 * s), by = Math.round(8 * s);
    int bw = Math.round(110 * s), bh = lh * names.length + Math.round(8 * s);
    gr.setColor(new Color(255, 255, 255, 215));
    gr.fillRect(bx, by, bw, bh);
    var lvt = new TerrainGraph.VertexType[]{TerrainGraph.VertexType.PEAK,
        TerrainGraph.VertexType.SADDLE, TerrainGraph.VertexType.KNOLL,
        TerrainGraph.VertexType.JUNCTION, TerrainGraph.VertexType.SPUR_FOOT,
        TerrainGraph.VertexType.SOURCE, TerrainGraph.VertexType.SPUR_END};
    var lvc = new Color[]{new Color(200, 0, 0), new Color(0, 140, 60), new Color(130, 40, 170),
        new Color(0, 40, 160), new Color(230, 120, 0), new Color(110, 170, 255), new Color(90, 90, 90)};
    for (int j = 0; j < names.length; j++) {
      int cy = by + Math.round(6 * s) + j * lh + lh / 2;
      int cx = bx + Math.round(14 * s);
      // The first seven rows draw vertex markers from lvt/lvc, which must stay index-aligned with
      // names. Rows 7 to 9 draw line samples for the edge types.
      if (j < lvt.length) {
        gr.setStroke(new BasicStroke(s));
        marker(gr, lvt[j], cx, cy, 5 * s, lvc[j]);
      } else {
        // These colors repeat the Watercourse, Ridge and Spur stroke colors used above.
        Color c = j == 7 ? new Color(30, 90, 200) : j == 8 ? new Color(150, 20, 20) : new Color(230, 120, 0);
        gr.setColor(c);
        gr.setStroke(new BasicStroke(2.2f * s));
        gr.drawLine(cx - Math.round(9 * s), cy, cx + Math.round(9 * s), cy);
      }
      gr.setColor(Color.DARK_GRAY);
      gr.drawString(names[j], cx + Math.round(16 * s), cy + fs / 3);
    }
    gr.dispose();
    ImageIO.write(img, "png", out.toFile());
  }

  /** Distinct shape per vertex type so nothing is ambiguous by color alone. */
  private static void marker(Graphics2D gr, TerrainGraph.VertexType t, double x, double y,
      float r, Color c) {
    Path2D.Double shape = new Path2D.Double();
    switch (t) {
      case PEAK, KNOLL -> { // triangle (summit)
        shape.moveTo(x, y - r);
        shape.lineTo(x + r, y + r * 0.8);
        shape.lineTo(x - r, y + r * 0.8);
        shape.closePath();
      }
      case SADDLE -> { // diamond (col)
        shape.moveTo(x, y - r);
        shape.lineTo(x + r, y);
        shape.lineTo(x, y + r);
        shape.lineTo(x - r, y);
        shape.closePath();
      }
      default -> // circle for all other types
          shape.append(new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r), false);
    }
    gr.setColor(c);
    gr.fill(shape);
    gr.setColor(Color.WHITE);
    gr.draw(shape);
  }

  /**
   * Out-of-grid neighbors are clamped to the border cell. Nodata falls back to the center cell's
   * elevation, and values below sea level are raised to it, so water next to the coast does not
   * read as a drop.
   */
  private static double zAt(Grid g, int x, int y, int fallback) {
    x = Math.max(0, Math.min(g.w - 1, x));
    y = Math.max(0, Math.min(g.h - 1, y));
    float v = g.z[y * g.w + x];
    return v == v ? Math.max(v, g.seaLevel) : g.z[fallback];
  }

  /**
   * Keeps each color channel within 0..255 before it is packed into the RGB int.
   */
  private static int clamp(int v) {
    return Math.max(0, Math.min(255, v));
  }
}
