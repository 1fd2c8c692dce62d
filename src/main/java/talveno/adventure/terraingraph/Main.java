/*
 * Reads command-line flags over the default GraphBuilder parameters, then loads a grid from an
 * ESRI ASCII file or generates a synthetic one. It runs GraphBuilder.build on that grid and writes
 * the graph as GeoJSON and as a debug PNG, both under one output base name. Each flag that takes a
 * value consumes the next argument. Any other argument not starting with -- becomes the input
 * path, and the last one wins.
 */
package talveno.adventure.terraingraph;

import java.nio.file.Path;
import java.util.Locale;

/**
 * Command-line: {@code Main <dem.asc> [options]} or {@code Main --synthetic N [options]}.
 *
 * <p>Options: {@code --sea M --prominence M --knoll M --stream-area M2 --ridge-area M2
 * --ridge-width M --min-spur M --saddle-radius C --snap C --out BASE --png-size PX}.
 */
public final class Main {
  public static void main(String[] args) throws Exception {
    GraphBuilder.Params p = GraphBuilder.Params.defaults();
    double prom = p.peakProminence(), knoll = p.knollProminence();
    double sArea = p.streamArea(), rArea = p.ridgeArea(), rWidth = p.ridgeWidth();
    double minSpur = p.minSpurLength(), sadR = p.saddleRadius(), snap = p.snapRadius();
    double sea = p.seaLevel();
    String input = null;
    String out = "result";
    int synth = 0;
    int png = 1600;

    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--sea" -> sea = Double.parseDouble(args[++i]);
        case "--prominence" -> prom = Double.parseDouble(args[++i]);
        case "--knoll" -> knoll = Double.parseDouble(args[++i]);
        case "--stream-area" -> sArea = Double.parseDouble(args[++i]);
        case "--ridge-area" -> rArea = Double.parseDouble(args[++i]);
        case "--ridge-width" -> rWidth = Double.parseDouble(args[++i]);
        case "--min-spur" -> minSpur = Double.parseDouble(args[++i]);
        case "--saddle-radius" -> sadR = Double.parseDouble(args[++i]);
        case "--snap" -> snap = Double.parseDouble(args[++i]);
        case "--out" -> out = args[++i];
        case "--png-size" -> png = Integer.parseInt(args[++i]);
        case "--synthetic" -> synth = Integer.parseInt(args[++i]);
        default -> {
          if (args[i].startsWith("--")) throw new IllegalArgumentException("Unknown option " + args[i]);
          input = args[i];
        }
      }
    }
    // Rebuild Params from the possibly overridden locals; the argument order must match the Params
    // constructor.
    p = new GraphBuilder.Params(prom, knoll, sArea, rArea, rWidth, minSpur, sadR, snap, sea);

    long t0 = System.nanoTime();
    Grid grid;
    if (synth > 0) {
      // A positive --synthetic takes precedence over any input path, and the generated DEM is also
      // written to BASE-dem.asc next to the other outputs.
      grid = new Synthetic(synth, 2.0, 42L).grid;
      grid.writeAsc(Path.of(out + "-dem.asc"));
    } else if (input != null) {
      grid = Grid.readAsc(Path.of(input), sea);
    } else {
      System.err.println(
          "Usage: terrain.Main input.asc [options] | --synthetic N [options]");
      // Exit code 2 is used when neither an input nor --synthetic was given; the return only keeps
      // grid definitely assigned for the compiler.
      System.exit(2);
      return;
    }

    System.out.printf(Locale.ROOT, "Grid %d x %d, cell %.2f m, loaded in %.2f s%n",
        grid.w, grid.h, grid.cell, (System.nanoTime() - t0) / 1e9);
    TerrainGraph g = GraphBuilder.build(grid, p, System.out);
    System.out.print(g.summary());
    g.writeGeoJson(Path.of(out + ".geojson"));
    Renderer.writePng(grid, g, Path.of(out + ".png"), png);
    System.out.println("Wrote " + out + ".geojson and " + out + ".png");
  }
}
