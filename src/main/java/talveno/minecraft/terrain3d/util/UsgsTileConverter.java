/*
 * Converts a folder of GeoTIFF elevation rasters that share one EPSG code into fixed 2000 m output
 * tiles of 1000x1000 pixels, then writes the tiles, HTML sidecars and file lists. run opens every
 * file as a Source and reads only its geometry at first. planTiles maps each tile that lies wholly
 * inside a source to the sources that cover it, in sorted file-name order. convertTile then reads
 * each contributor's raster, samples it down to the output grid and fills remaining voids from
 * later sources. Optional JPEG XL conversion, sidecars and file lists follow, and the sources are
 * closed at the end.
 */
package talveno.minecraft.terrain3d.util;

import com.google.common.base.Splitter;
import com.google.common.io.Files;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.imagen.media.range.NoDataContainer;
import org.geotools.api.parameter.GeneralParameterValue;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.util.CoverageUtilities;
import org.geotools.gce.geotiff.GeoTiffReader;
import org.geotools.geometry.GeneralBounds;
import org.geotools.util.factory.Hints;

import talveno.minecraft.core.ArcAsciiFileHeader;
import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.CoordinateTranslator;
import talveno.minecraft.core.GeoRectangle;
import talveno.minecraft.core.Point;
import talveno.minecraft.terrain3d.TiffFile;

/**
 * Converts a folder of USGS GeoTIFF DEMs into 2km tiles at 2m resolution, written as PNG (and optionally JPEG XL)
 * together with the sidecar and file list files of a world folder.
 */
public class UsgsTileConverter {

    /**
     * Output tile width and height in pixels.
     */
    static final int TILE_PIXELS = 1000;

    /**
     * Output cell size in metres.
     */
    static final int OUT_CELL = 2;

    /**
     * Output tile width and height in metres.
     */
    static final int TILE_METRES = 2000;

    /**
     * Scale passed to the terrain compressor.
     */
    static final int PNG_SCALE = 3;

    /**
     * Used in two units: as metres when tile edges are compared with the raster extent, and as a
     * fraction of a cell when offsets are checked for alignment.
     */
    private static final double GRID_ALIGNMENT_TOLERANCE = 0.001;
    /**
     * Values at or below this are treated as no data.
     */
    private static final float MIN_PLAUSIBLE_ELEVATION = -500f;
    /**
     * Value written for cells that no source covers.
     */
    static final float NO_DATA_ELEVATION = 0f;

    /**
     * Holds the parsed command line. makeJxl is true unless --no-jxl was given, and dryRun
     * suppresses every write.
     */
    record Config(File input, File output, String prefix, String worldKey, boolean overwrite, boolean dryRun,
                  boolean makeJxl) {
    }

    /**
     * Extent in projected units, cell size in metres and raster size in cells, all taken from the
     * GeoTIFF header without reading any pixels.
     */
    record SourceGeometry(double minX, double minY, double maxX, double maxY, double cell, int width, int height,
                          String epsgCode) {
        static SourceGeometry from(GeoTiffReader reader, String epsgCode) {
            GeneralBounds originalEnvelope = reader.getOriginalEnvelope();
            // The cell size is the envelope width divided by the column count. A zero column count
            // gives 1 so the division cannot be by zero.
            double cell = reader.getOriginalGridRange().getSpan(0) == 0 ? 1 : originalEnvelope.getSpan(0) / reader.getOriginalGridRange().getSpan(0);
            return new SourceGeometry(originalEnvelope.getMinimum(0), originalEnvelope.getMinimum(1), originalEnvelope.getMaximum(0), originalEnvelope.getMaximum(1), cell,
                    reader.getOriginalGridRange().getSpan(0), reader.getOriginalGridRange().getSpan(1), epsgCode);
        }

        /**
         * @return the number of source cells per output pixel along each axis
         */
        int cellsPerOutputPixel() {
            // For example, a 1 m source gives 2 and a 0.5 m source gives 4. A source coarser than
            // about 4 m rounds to 0, and run rejects that.
            return (int) Math.round(OUT_CELL / cell);
        }
    }

    /**
     * A missing required flag makes parseArgs return null, so the usage text is printed and the
     * process exits with status 2. Invalid values throw instead.
     */
    public static void main(String[] args) throws IOException {
        Config config = parseArgs(args);
        if (config == null) {
            System.err.println(
                    "Usage: UsgsTileConverter --input <folder of .tif> --output <folder>\n" + "                         --prefix <Name-With-No-Underscores> --world <worldKey>\n" + "                         [--overwrite] [--dry-run] [--no-jxl]");
            System.exit(2);
            return;
        }
        run(config);
    }

    /**
     * Reads only the file headers first, so a projection mismatch or a coarse source fails before
     * any tile is written. Rasters are loaded later, per tile, and only when a tile needs them.
     */
    static void run(Config config) throws IOException {
        File[] tiffs = config.input().listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".tif"));
        if (tiffs == null || tiffs.length == 0) {
            throw new IllegalArgumentException("No .tif files found in " + config.input());
        }
        // Sorting fixes the order of sources in every tile's list, so the alphabetically first
        // covering file is always the base layer.
        Arrays.sort(tiffs);
        File pngDir = new File(config.output(), "png");
        if (!config.dryRun()) {
            mkdirs(config.output());
            mkdirs(pngDir);
        }
        List<Source> sources = new ArrayList<>();
        try {
            String epsgCode = null;
            for (int i = 0; i < tiffs.length; i++) {
                File tiff = tiffs[i];
                System.out.println("[" + (i + 1) + "/" + tiffs.length + "] " + tiff.getName());
                String epsg = TiffFile.calculateEPSGCode(tiff);
                if (epsg == null) {
                    throw new IOException("Could not determine an EPSG code for " + tiff);
                }
                // The first file sets the projection and every later file must match it, because
                // only one EPSG code is written to the sidecars.
                if (epsgCode == null) {
                    epsgCode = epsg;
                } else if (!epsgCode.equals(epsg)) {
                    throw new IllegalArgumentException(
                            "Source files disagree on projection: " + epsgCode + " vs " + epsg + " in " + tiff.getName() + ". A world folder can only hold one EPSG code, so split these into separate worlds.");
                }
                Source source = Source.open(tiff, epsg);
                sources.add(source);
                SourceGeometry geometry = source.geometry();
                System.out.println("  " + geometry.width() + "x" + geometry.height() + " cells of " + geometry.cell() + "m, EPSG:" + epsg);
                System.out.println("  extent " + geometry.minX() + ".." + geometry.maxX() + " E, " + geometry.minY() + ".." + geometry.maxY() + " N");
                if (geometry.cellsPerOutputPixel() < 1) {
                    throw new IllegalArgumentException("Source cell size " + geometry.cell() + "m is coarser than the " + OUT_CELL + "m output - cannot upsample: " + tiff);
                }
                // Only logs the strip of the source that falls outside whole tiles and changes
                // nothing. Those cells are used only if a neighbouring file covers the same tile.
                logPartiallyCoveredEdges(geometry, findFullyCoveredTiles(geometry));
            }

            Map<Point, List<Source>> plan = planTiles(sources);
            long overlapping = plan.values().stream().filter(files -> files.size() > 1).count();
            System.out.println();
            System.out.println(plan.size() + " output tiles, " + overlapping + " of them covered by more than one source file");

            // Worked out once from the shared EPSG code and put into every tile filename.
            int zone = utmZoneFromEpsg(epsgCode);
            int written = 0;
            int skipped = 0;
            //union of all non-empty output tiles, reported as the covered extent
            Rectangle covered = null;
            // The plan is a TreeMap, so tiles are converted in x order and then y order.
            for (Map.Entry<Point, List<Source>> entry : plan.entrySet()) {
                Point tile = entry.getKey();
                TileOutcome outcome = convertTile(tile, entry.getValue(), config, pngDir, zone);
                if (outcome == TileOutcome.WRITTEN) {
                    written++;
                } else {
                    skipped++;
                }
                // Tiles that already exist, and every tile in a dry run, still count toward the
                // reported extent. Only tiles with no data at all are left out.
                if (outcome != TileOutcome.TOO_EMPTY) {
                    covered = union(covered, tileExtent(tile));
                }
            }
            System.out.println();
            System.out.println("Tiles written: " + written + "   skipped: " + skipped);

            if (config.dryRun()) {
                System.out.println("Dry run - nothing was written.");
                printExtent(epsgCode, covered);
                return;
            }
            // JPEG XL files are made from the finished PNG folder, so they must exist before the
            // jxl file list is written below.
            if (config.makeJxl()) {
                convertPngsToJxl(pngDir, config.output(), config.overwrite());
            }
            // The sidecars are written before the file lists because each list includes the .html
            // files in its folder.
            writeSidecar(new File(config.output(), config.worldKey() + ".html"), epsgCode);
            writeSidecar(new File(pngDir, config.worldKey() + "_png.html"), epsgCode);
            if (config.makeJxl()) {
                writeFileList(config.output(), config.worldKey(), ".jxl");
            }
            writeFileList(pngDir, config.worldKey() + "_png", ".png");
            printExtent(epsgCode, covered);
        } finally {
            // Runs even when a tile fails, so every GeoTIFF reader that was opened is disposed.
            sources.forEach(Source::close);
        }
    }

    /**
     * WRITTEN is also returned for every tile in a dry run, so the dry-run count equals the number
     * of planned tiles.
     */
    enum TileOutcome {WRITTEN, ALREADY_EXISTS, TOO_EMPTY}

    /**
     * Null stands for an empty region, so the first tile's rectangle starts the union.
     */
    private static Rectangle union(Rectangle a, Rectangle b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.union(b);
    }

    /**
     * One source GeoTIFF. Its raster is read on first use.
     */
    static final class Source {
        private final File file;
        private final SourceGeometry geometry;
        private final GeoTiffReader reader;
        private GridCoverage2D coverage;
        private RenderedImage image;
        private double noData;

        private Source(File file, SourceGeometry geometry, GeoTiffReader reader) {
            this.file = file;
            this.geometry = geometry;
            this.reader = reader;
        }

        static Source open(File file, String epsgCode) throws IOException {
            // read through the ImageN ImageRead operation
            Hints hints = new Hints();
            hints.put(Hints.USE_IMAGEN_IMAGEREAD, Boolean.TRUE);
            GeoTiffReader reader = new GeoTiffReader(file, hints);
            return new Source(file, SourceGeometry.from(reader, epsgCode), reader);
        }

        File file() {
            return file;
        }

        SourceGeometry geometry() {
            return geometry;
        }

        /**
         * Calls image() first because the no-data value is only set while the coverage is read.
         */
        double noData() throws IOException {
            image();
            return noData;
        }

        RenderedImage image() throws IOException {
            if (image == null) {
                //read the coverage on first use
                coverage = reader.read(new GeneralParameterValue[0]);
                image = coverage.getRenderedImage();
                noData = findNoDataValue(coverage);
                System.out.println("  opened " + file.getName() + ": nodata=" + noData + " image=" + image.getClass().getSimpleName() + " tiles=" + image.getNumXTiles() + "x" + image.getNumYTiles() + " of " + image.getTileWidth() + "x" + image.getTileHeight());
            }
            return image;
        }

        /**
         * The coverage is disposed only if it was ever read, and the reader is always disposed.
         */
        void close() {
            if (coverage != null) {
                coverage.dispose(true);
            }
            reader.dispose();
        }
    }

    /**
     * Maps each output tile to the sources that fully cover it, ordered by x then y.
     */
    static Map<Point, List<Source>> planTiles(List<Source> sources) {
        // The comparator orders tiles by x and then by y, and gives equal keys to points with the
        // same coordinates, so a tile shared by several files collects all of them in one list.
        Map<Point, List<Source>> plan = new TreeMap<>(Comparator.comparingInt(Point::getX).thenComparingInt(Point::getY));
        for (Source source : sources) {
            for (Point tile : findFullyCoveredTiles(source.geometry())) {
                // Each list is filled in source order, which follows the sorted file names from
                // run.
                plan.computeIfAbsent(tile, key -> new ArrayList<>()).add(source);
            }
        }
        return plan;
    }

    /**
     * Merges the contributing sources into one 1000x1000 array and writes it as a PNG.
     * The first source is the base; each later source only fills the cells that are still voids.
     */
    static TileOutcome convertTile(Point tile, List<Source> contributors, Config config, File pngDir, int zone) throws IOException {
        // The name is built before the dry-run and existing-file checks, so a tile whose key is
        // not seven digits fails even in a dry run.
        String pngName = tileFilename(config.prefix(), tile.getX(), tile.getY(), zone, ".png");
        File pngFile = new File(pngDir, pngName);
        if (config.dryRun()) {
            StringBuilder names = new StringBuilder();
            for (Source source : contributors) {
                names.append(names.isEmpty() ? "" : " + ").append(source.file().getName());
            }
            System.out.println("  " + pngName + "  <- " + names);
            return TileOutcome.WRITTEN;
        }
        // Skipping before any raster is read means an existing tile never causes its sources to be
        // loaded.
        if (pngFile.exists() && !config.overwrite()) {
            System.out.println("  " + pngName + " already exists - skipping");
            return TileOutcome.ALREADY_EXISTS;
        }
        float[][] data = null;
        int voids = 0;
        StringBuilder provenance = new StringBuilder();
        for (Source source : contributors) {
            SourceGeometry geometry = source.geometry();
            Rectangle rectangle = sourceRectangleFor(geometry, tile.getX(), tile.getY());
            Raster raster = source.image().getData(rectangle);
            // Each layer is a full 1000x1000 array with NaN wherever that source has no usable
            // value.
            float[][] layer = resample(raster, rectangle, geometry.cellsPerOutputPixel(), source.noData());

            int before;
            // The first layer is used directly as the base, so it counts as having filled every
            // cell except its own voids. For example, a base with 40,000 voids reports 960,000
            // cells, or 96%.
            if (data == null) {
                data = layer;
                before = TILE_PIXELS * TILE_PIXELS;
                voids = countVoids(data);
            } else {
                // Later layers are credited only with the voids they filled. If voids fall from
                // 40,000 to 10,000, this file gets 30,000 cells, or 3%.
                before = voids;
                voids = mergeVoids(data, layer);
            }
            int contributed = before - voids;
            if (contributed > 0) {
                provenance.append(provenance.isEmpty() ? "" : ", ").append(source.file().getName()).append(String.format(" %.0f%%", 100.0 * contributed / (TILE_PIXELS * TILE_PIXELS)));
            }
            // Once the tile is complete, the remaining contributors are not read, and their
            // rasters are never loaded if no other tile needs them.
            if (voids == 0) {
                break;
            }
        }
        if (voids == TILE_PIXELS * TILE_PIXELS) {
            System.out.println("  " + pngName + " has no data in any source - skipping tile");
            return TileOutcome.TOO_EMPTY;
        }
        // The range is worked out while voids are still NaN, so the 0 m fill value written below
        // does not appear in the reported minimum.
        String range = describe(data);
        if (voids > 0) {
            System.out.println("  " + pngName + " has " + voids + " cells with no data in any source - written as " + NO_DATA_ELEVATION + "m");
            clearVoids(data);
        }
        TerrainCompressor.compressData(data, pngFile, PNG_SCALE);
        System.out.println("  " + pngName + "  " + range + "  from " + provenance);
        return TileOutcome.WRITTEN;
    }

    /**
     * Replaces every NaN with NO_DATA_ELEVATION in place, because the compressor is given plain
     * elevations and no NaN.
     */
    static void clearVoids(float[][] data) {
        for (float[] column : data) {
            for (int j = 0; j < column.length; j++) {
                if (Float.isNaN(column[j])) {
                    column[j] = NO_DATA_ELEVATION;
                }
            }
        }
    }

    static int countVoids(float[][] data) {
        int voids = 0;
        for (float[] column : data) {
            for (float value : column) {
                if (Float.isNaN(value)) {
                    voids++;
                }
            }
        }
        return voids;
    }

    /**
     * Fills the voids in data from other, returns the number still missing afterwards.
     */
    static int mergeVoids(float[][] data, float[][] other) {
        int voids = 0;
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[i].length; j++) {
                if (Float.isNaN(data[i][j])) {
                    data[i][j] = other[i][j];
                }
                if (Float.isNaN(data[i][j])) {
                    voids++;
                }
            }
        }
        return voids;
    }

    /**
     * Only the 2km tiles that lie wholly inside the source raster, within a small tolerance, are returned.
     */
    static List<Point> findFullyCoveredTiles(SourceGeometry geometry) {
        // A tile origin is a multiple of 2000 at or inside the raster edge. The last origin must
        // leave a full 2000 m before the far edge. For example, minX 499994 and maxX 510006 give
        // firstX 500000 and lastX 508000, so there are five tile columns.
        long firstX = (long) Math.ceil((geometry.minX() - GRID_ALIGNMENT_TOLERANCE) / TILE_METRES) * TILE_METRES;
        long lastX = (long) Math.floor((geometry.maxX() + GRID_ALIGNMENT_TOLERANCE) / TILE_METRES) * TILE_METRES - TILE_METRES;
        long firstY = (long) Math.ceil((geometry.minY() - GRID_ALIGNMENT_TOLERANCE) / TILE_METRES) * TILE_METRES;
        long lastY = (long) Math.floor((geometry.maxY() + GRID_ALIGNMENT_TOLERANCE) / TILE_METRES) * TILE_METRES - TILE_METRES;
        List<Point> result = new ArrayList<>();
        // If the raster is narrower than one whole tile, lastX is less than firstX and the result
        // is empty.
        for (long x = firstX; x <= lastX; x += TILE_METRES) {
            for (long y = firstY; y <= lastY; y += TILE_METRES) {
                result.add(new Point((int) x, (int) y));
            }
        }
        return result;
    }

    /**
     * Grid coordinates become raster cells: columns increase eastwards, rows increase southwards.
     *
     * @return the block of source cells the output tile starting at (x0,y0) grid covers
     */
    static Rectangle sourceRectangleFor(SourceGeometry geometry, int x0, int y0) {
        // For example, with a 1 m cell, minX 499994, maxY 4010006 and a tile at (500000, 4000000),
        // col0 is 6 and row0 is 4010006 - 4002000 = 8006. The row counts down from the tile's
        // northern edge at y0 + 2000.
        int col0 = alignedOffset((x0 - geometry.minX()) / geometry.cell());
        int row0 = alignedOffset((geometry.maxY() - (y0 + TILE_METRES)) / geometry.cell());
        // For a 1 m source this gives 2000, which is exactly 1000 output pixels of 2 cells each.
        int span = (int) Math.round(TILE_METRES / geometry.cell());
        return new Rectangle(col0, row0, span, span);
    }

    /**
     * The offsets must be whole cells, since resample reads individual source cells.
     */
    private static int alignedOffset(double cells) {
        // Small floating-point drift in the envelope is rounded away. An offset such as 6.5 cells
        // stops the run, because the tile would otherwise start between source cells.
        long rounded = Math.round(cells);
        if (Math.abs(cells - rounded) > GRID_ALIGNMENT_TOLERANCE) {
            throw new IllegalStateException("Source raster is not aligned to the " + OUT_CELL + "m output grid: offset is " + cells + " cells, which is not a whole number");
        }
        return (int) rounded;
    }

    private static void logPartiallyCoveredEdges(SourceGeometry geometry, List<Point> tiles) {
        double coveredWidth = geometry.maxX() - geometry.minX();
        // The used width is the number of distinct tile columns times 2000. For example, a 10012 m
        // wide source with five columns leaves 12 m, which is more than OUT_CELL, so it is logged.
        double usedWidth = tiles.isEmpty() ? 0 : TILE_METRES * countDistinct(tiles, true);
        double coveredHeight = geometry.maxY() - geometry.minY();
        double usedHeight = tiles.isEmpty() ? 0 : TILE_METRES * countDistinct(tiles, false);
        if (coveredWidth - usedWidth > OUT_CELL || coveredHeight - usedHeight > OUT_CELL) {
            System.out.printf("  (%.1fm x %.1fm of the source falls outside whole tiles - expected for the USGS buffer; covered by neighbouring files)%n", coveredWidth - usedWidth, coveredHeight - usedHeight);
        }
    }

    private static int countDistinct(List<Point> tiles, boolean x) {
        Set<Integer> values = new TreeSet<>();
        for (Point tile : tiles) {
            values.add(x ? tile.getX() : tile.getY());
        }
        return values.size();
    }

    /**
     * Takes the first source cell of each group of {@code cellsPerPixel}; the other cells of the group are ignored.
     *
     * @return data[x][y] for the output tile
     */
    static float[][] resample(Raster source, Rectangle rectangle, int cellsPerPixel, double noData) {
        float[][] data = new float[TILE_PIXELS][TILE_PIXELS];
        for (int i = 0; i < TILE_PIXELS; i++) {
            int sx = rectangle.x + i * cellsPerPixel;
            for (int j = 0; j < TILE_PIXELS; j++) {
                int sy = rectangle.y + j * cellsPerPixel;
                data[i][j] = valid(source.getSampleFloat(sx, sy, 0), noData);
            }
        }
        return data;
    }

    static float valid(float value, double noData) {
        // A NaN no-data value never matches, so then only NaN and values at or below -500 m become
        // voids. The no-data value is cast to float because the sample is compared as a float.
        if (Float.isNaN(value) || value <= MIN_PLAUSIBLE_ELEVATION || value == (float) noData) {
            return Float.NaN;
        }
        return value;
    }

    /**
     * Tries the coverage's NoData property first, then the first no-data value of band 0, and
     * otherwise returns NaN, which in valid turns off the exact-value test.
     */
    private static double findNoDataValue(GridCoverage2D coverage) {
        NoDataContainer container = CoverageUtilities.getNoDataProperty(coverage);
        if (container != null) {
            return container.getAsSingleValue();
        }
        double[] values = coverage.getSampleDimension(0).getNoDataValues();
        if (values != null && values.length > 0) {
            return values[0];
        }
        return Double.NaN;
    }

    /**
     * Ignores NaN voids. If every cell were NaN the minimum would stay at Float.MAX_VALUE, but
     * convertTile calls this only after ruling out an all-void tile.
     */
    private static String describe(float[][] data) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float[] column : data) {
            for (float value : column) {
                if (!Float.isNaN(value)) {
                    min = Math.min(min, value);
                    max = Math.max(max, value);
                }
            }
        }
        return String.format("%.1fm..%.1fm", min, max);
    }

    /**
     * The easting in km followed by the northing in km, with no separator.
     **/
    static String tileKey(int x0, int y0) {
        // Dividing by 1000 turns metres into whole kilometres. For example, (500000, 4000000)
        // gives "500" followed by "4000", which is "5004000".
        return ("" + (x0 / TILE_PIXELS) + (y0 / TILE_PIXELS));
    }

    static String tileFilename(String prefix, int x0, int y0, int utmZone, String extension) {
        String key = tileKey(x0, y0);
        // Only a three-digit easting in km and a four-digit northing in km give seven characters.
        // A northing below 1000 km, for example, makes the key too short.
        if (key.length() != 7) {
            throw new IllegalArgumentException("Tile key must be 3 easting km digits followed by 4 northing km digits, but " + x0 + "," + y0 + " gives \"" + key + "\"");
        }
        // For example, prefix Name, tile (500000, 4000000) and zone 13 give
        // Name_5004000_13_0002_0002_2m.png.
        return prefix + "_" + key + "_" + String.format("%02d", utmZone) + "_0002_0002_" + OUT_CELL + "m" + extension;
    }

    /**
     * Checks that the prefix keeps tile filenames parseable by {@link ArcAsciiFileHeader#getHeaderFromPng}.
     */
    static void validatePrefix(String prefix) {
        // With no underscore in the prefix, the tile key is always the second underscore-separated
        // field, which writeFileList relies on.
        if (prefix == null || prefix.isEmpty() || prefix.contains("_")) {
            throw new IllegalArgumentException("--prefix must be non-empty and contain no underscores (they are the field separator): \"" + prefix + "\"");
        }
        if (prefix.contains("DEM")) {
            throw new IllegalArgumentException("--prefix must not contain \"DEM\": \"" + prefix + "\"");
        }
    }

    /**
     * The UTM zone is the last two digits of the EPSG code, e.g. 32633 gives 33. The hemisphere is not kept.
     **/
    static int utmZoneFromEpsg(String epsgCode) {
        // The code is trimmed first because it may carry surrounding whitespace, which would make
        // parseInt throw.
        return Integer.parseInt(epsgCode.trim()) % 100;
    }

    /**
     * Converts each PNG to JPEG XL at quality 100 with the external cjxl tool.
     */
    private static void convertPngsToJxl(File pngDir, File outputFolder, boolean overwrite) throws IOException {
        // The PNGs are read from the png folder, and each JPEG XL file is written to the output
        // folder under the same base name.
        File[] pngFiles = pngDir.listFiles((dir, name) -> name.endsWith(".png"));
        if (pngFiles == null) {
            return;
        }
        Arrays.sort(pngFiles);
        for (File pngfile : pngFiles) {
            File jxlFile = new File(outputFolder, pngfile.getName().replace(".png", ".jxl"));
            if (jxlFile.exists() && !overwrite) {
                continue;
            }
            ProcessBuilder processBuilder = new ProcessBuilder("cjxl", pngfile.getAbsolutePath(), jxlFile.getAbsolutePath(), "-q", "100");
            // The tool's output is merged and discarded so that an unread pipe cannot block it.
            // Only the exit code is checked.
            processBuilder.redirectErrorStream(true);
            processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            try {
                int exitCode = processBuilder.start().waitFor();
                if (exitCode != 0) {
                    throw new IOException("cjxl exited with " + exitCode + " for " + pngfile.getName());
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the exception is wrapped, so callers can
                // still see that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while running cjxl", e);
            }
        }
        // The count is every PNG in the folder, including those skipped because their JPEG XL file
        // already existed.
        System.out.println("Converted " + pngFiles.length + " png files to jxl");
    }

    static void writeSidecar(File file, String epsgCode) throws IOException {
        // Overwrites any existing sidecar and stores only the trimmed EPSG code.
        Files.asCharSink(file, StandardCharsets.UTF_8).write("<html><body><p>EPSG Code: " + epsgCode.trim() + "</p></body></html>\n");
        System.out.println("Wrote " + file.getName());
    }

    /**
     * Writes fileList_&lt;worldKey&gt;.txt listing the tile and html files in the folder, after checking that tile keys
     * are unique and that every tile name parses back to a 2m cell size.
     **/
    static void writeFileList(File folder, String worldKey, String extension) throws IOException {
        // The .html sidecars are listed along with the tiles, but only files with the tile
        // extension are checked for keys and cell size.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(extension) || name.endsWith(".html"));
        if (files == null) {
            throw new IOException("Could not list " + folder);
        }
        Arrays.sort(files);
        Set<String> keys = new LinkedHashSet<>();
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
            if (file.getName().endsWith(extension)) {
                // Field 1 is the tile key because validatePrefix allows no underscores in the
                // prefix. Two files with the same key but different prefixes are caught here.
                String key = Splitter.on('_').splitToList(file.getName()).get(1);
                if (!keys.add(key)) {
                    throw new IllegalStateException("Two tiles share the key " + key + " in " + folder + " - the client would fail to load this world");
                }
                // The cell size is parsed back from the filename to prove that the name built by
                // tileFilename can be read by the header parser.
                ArcAsciiFileHeader header = ArcAsciiFileHeader.getHeaderFromPng(file.getName());
                if (header.getCellSize() != OUT_CELL) {
                    throw new IllegalStateException("Filename " + file.getName() + " does not parse back to a " + OUT_CELL + "m cell size");
                }
            }
        }
        File listFile = new File(folder, "fileList_" + worldKey + ".txt");
        Files.asCharSink(listFile, StandardCharsets.UTF_8).writeLines(names);
        System.out.println("Wrote " + listFile.getName() + " (" + names.size() + " entries)");
    }

    /**
     * A tile's extent in projected metres, with its origin at the south-west corner.
     */
    private static Rectangle tileExtent(Point tile) {
        return new Rectangle(tile.getX(), tile.getY(), TILE_METRES, TILE_METRES);
    }

    /**
     * Returns without output when no tile was covered, for example when every tile was too empty.
     */
    private static void printExtent(String epsgCode, Rectangle covered) {
        if (epsgCode == null || covered == null) {
            return;
        }
        CoordinateTranslator translator = CoordinateTranslator.getCoordinateTranslatorFromEPSGCode(epsgCode);
        // All four corners are converted because a projected rectangle is not axis-aligned in
        // latitude and longitude. Their bounding box contains the whole covered area.
        Coordinate[] corners = {translator.convertAscToGps(covered.x, covered.y), translator.convertAscToGps(covered.x + covered.width, covered.y), translator.convertAscToGps(covered.x, covered.y + covered.height), translator.convertAscToGps(covered.x + covered.width, covered.y + covered.height)};
        GeoRectangle bounds = GeoRectangle.getBoundingBox(corners);
        System.out.println();
        System.out.println("Covered extent (EPSG:" + epsgCode.trim() + "): " + bounds.printBoundingBox());
        System.out.println("  centre " + translator.convertAscToGps(covered.x + covered.width / 2, covered.y + covered.height / 2));

        System.out.println("For WorldRegistry: box(" + bounds.getLatitude() + ", " + bounds.getLongitude() + ", " + bounds.getMaxX() + ", " + bounds.getMaxY() + ")");
    }

    private static void mkdirs(File folder) throws IOException {
        // An existing folder is accepted as it is. An error is raised only when creation is
        // attempted and fails.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Could not create " + folder);
        }
    }

    static Config parseArgs(String[] args) {
        File input = null;
        File output = null;
        String prefix = null;
        String worldKey = null;
        boolean overwrite = false;
        boolean dryRun = false;
        // JPEG XL output is on by default and only --no-jxl turns it off.
        boolean makeJxl = true;
        for (int i = 0; i < args.length; i++) {
            // Each flag that takes a value consumes the next argument. Any other argument stops
            // parsing with an exception instead of being ignored.
            switch (args[i]) {
                case "--input" -> input = new File(args[++i]);
                case "--output" -> output = new File(args[++i]);
                case "--prefix" -> prefix = args[++i];
                case "--world" -> worldKey = args[++i];
                case "--overwrite" -> overwrite = true;
                case "--dry-run" -> dryRun = true;
                case "--no-jxl" -> makeJxl = false;
                default -> throw new IllegalArgumentException("Unrecognised argument: " + args[i]);
            }
        }
        // Returning null rather than throwing lets main print the usage text when a required flag
        // is missing.
        if (input == null || output == null || prefix == null || worldKey == null) {
            return null;
        }
        validatePrefix(prefix);
        // The world key is also joined into file names such as the png list and sidecar names, so
        // it is kept free of the underscore separator.
        if (worldKey.contains("_")) {
            throw new IllegalArgumentException("--world must contain no underscores: \"" + worldKey + "\"");
        }
        if (!input.isDirectory()) {
            throw new IllegalArgumentException("--input is not a directory: " + input);
        }
        return new Config(input, output, prefix, worldKey, overwrite, dryRun, makeJxl);
    }
}
