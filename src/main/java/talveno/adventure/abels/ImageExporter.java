/*
 * Draws numbered peak icons with labels, and optionally a dashed route, onto a map image, and
 * writes the result as PNG. getImage draws onto the given background, or onto a blank transparent
 * image of the same size. When useBackgroundImage is true and no background is given, it instead
 * renders cycle-map tiles into a new image sized from the bounds at the zoom. With a background,
 * location pixels come from linear interpolation over the bounds; otherwise they come from the
 * tile geometry. createRegionMap feeds it peaks from a tab-separated sheet filtered by region, and
 * createWalkImages feeds it one peak plus its GPX route per sheet row.
 */
package talveno.adventure.abels;

import com.google.common.base.Splitter;
import com.google.common.io.Files;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import nu.xom.ParsingException;

import talveno.adventure.GPXReader;
import talveno.adventure.GuiUtils;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.mapfetch.OSMOverpassMapDownloader;
import talveno.osm.mappanel.NavigationLocation;
import talveno.osm.mappanel.Point;
import talveno.osm.mappanel.TileGeometry;
import talveno.osm.mappanel.TilePainter;
import talveno.osm.slippymaps.DiskSlippyFileCache;
import talveno.osm.slippymaps.InternetSlippyTileFetcher;
import talveno.osm.slippymaps.SlippyTileSource;

public class ImageExporter {

    private static final String TILE_CACHE_LOCATION = "C:\\Users\\mapuser\\Downloads\\AdventureRoutePlannerMaps\\AdventurePlannerData\\MapCache";

    private static final File PROJECT_FOLDER = new File(Util.getDropboxRootFolder(), "Projects\\Abels\\Sydney Abels Book");

    /**
     * Number of tiles the slippy tile source keeps in memory.
     */
    private static final int RAM_CACHE_SIZE_IN_TILES = 200;

    /**
     * Column positions in the tab-separated locations file.
     */
    private static final int INDEX_NAME = 2;
    private static final int INDEX_INDEX = 4;
    private static final int INDEX_REGION = 6;
    private static final int INDEX_XOFFSET = 14;
    private static final int INDEX_YOFFSET = 15;

    /**
     * Shared by getImage, getLocationPoint and paintRoute to turn coordinates into pixels for the
     * same anchor.
     */
    private TileGeometry tileGeometry = new TileGeometry();


    /**
     * When useBackgroundImage is true, the returned image is the background itself, drawn on
     * directly. retina doubles the icon size and adds retinaFontScale to every font size.
     */
    public BufferedImage getImage(
            GeoRectangle bounds,
            int zoom,
            List<Location> locations,
            List<Location> route,
            BufferedImage backgroundImage,
            boolean retina,
            float retinaFontScale,
            boolean useBackgroundImage
    ) throws IOException {

        // The anchor is the north-west corner; the pixel position of the south-east corner then
        // gives the map's width and height at this zoom.
        NavigationLocation navigationLocation = new NavigationLocation(bounds.getMaxY(), bounds.getLongitude(), zoom);
        Point point = tileGeometry.getPoint(navigationLocation, bounds.getMaxX(), bounds.getLatitude());

        BufferedImage result = backgroundImage;
        if (!useBackgroundImage) {
            result = new BufferedImage(backgroundImage.getWidth(), backgroundImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
        }

        // Reached only when no background is given and useBackgroundImage is true; the map is then
        // painted from tiles.
        if (result == null) {
            result = new BufferedImage(point.getX(), point.getY(), BufferedImage.TYPE_INT_RGB);


            Graphics2D graphics = result.createGraphics();
            GuiUtils.setQualityGraphicsHints(graphics);

            TilePainter painter = createPainter();
            painter.paintMap(navigationLocation, graphics, result.getWidth(), result.getHeight(), 1.0f);
        }
        Graphics2D graphics = result.createGraphics();

        GuiUtils.setQualityGraphicsHints(graphics);

        // Create peak icon

        BufferedImage mountainImage = getMountainImage();
        Font defaultFont = graphics.getFont();

        // For example, retina with a scale of 30 gives fonts of 44, 48 and 52 points, while
        // non-retina gives 14, 18 and 22.
        final float fontScale = retina ? retinaFontScale : 0f;
        Font regularFont = defaultFont.deriveFont(14.0f + fontScale).deriveFont(Font.BOLD);
        Font mediumFont = defaultFont.deriveFont(18.0f + fontScale).deriveFont(Font.BOLD);
        Font largerFont = defaultFont.deriveFont(22.0f + fontScale).deriveFont(Font.BOLD);
        int iconScale = retina ? 2 : 1;

        graphics.setColor(Color.BLACK);


        final int TEXT_HORIZONTAL_OFFSET = 10;


        if (locations != null) {

            int iconWidth = mountainImage.getWidth() * iconScale;
            int iconHeight = mountainImage.getHeight() * iconScale;

            // All icons are drawn before any label, so labels sit on top of every icon.
            for (Location location : locations)
            {
                // A null point happens only when a background is given and the location lies
                // outside the bounds; that location is skipped.
                Point locationPoint = getLocationPoint(location, navigationLocation, backgroundImage, bounds);
                if (locationPoint != null) {
                    graphics.drawImage(mountainImage, locationPoint.getX() - iconWidth / 2, locationPoint.getY() - iconHeight / 2, iconWidth, iconHeight, null);
                }
            }


            for (Location location : locations) {
                Point locationPoint = getLocationPoint(location, navigationLocation, backgroundImage, bounds);
                if (locationPoint == null) {
                    continue;
                }
                String name = location.getTagValue("description");
                String index = location.getTagValue("index");

                // Offset tags exist only for sheet rows long enough to carry them; text that is
                // not an integer throws NumberFormatException.
                int xOffset = 0;
                if (!location.getTagString("xoffset").isEmpty()) {
                    xOffset = Integer.parseInt(location.getTagValue("xoffset"));

                }

                int yOffset = 0;
                if (!location.getTagString("yoffset").isEmpty()) {
                    yOffset = Integer.parseInt(location.getTagValue("yoffset"));

                }

                if (name != null) {

                    graphics.setFont(largerFont);
                    FontMetrics fontMetrics = graphics.getFontMetrics();
                    Rectangle2D numberBounds = fontMetrics.getStringBounds(index, graphics);
                    int widthOfNumberInPixels = (int) numberBounds.getWidth();
                    graphics.setColor(Color.RED);

                    // The red number starts half an icon plus 10 * iconScale pixels right of the
                    // centre; for example, centre x 500, icon 40 wide and scale 2 give 540. The
                    // black name follows after the number's measured width plus another 10
                    // unscaled pixels.
                    graphics.drawString(index, (locationPoint.getX() + xOffset + iconWidth / 2 + TEXT_HORIZONTAL_OFFSET * iconScale), (locationPoint.getY() + yOffset + 4));

                    graphics.setFont(regularFont);
                    graphics.setColor(Color.BLACK);
                    graphics.drawString(name, (locationPoint.getX() + xOffset + iconWidth / 2 + TEXT_HORIZONTAL_OFFSET * iconScale + widthOfNumberInPixels + TEXT_HORIZONTAL_OFFSET), (locationPoint.getY() + yOffset + 2));

                }
            }
        }

        // The route is drawn last, over the labels, and always uses the tile geometry, even when a
        // background image sets the other positions.
        if (route != null) {
            paintRoute(graphics, tileGeometry, navigationLocation, route);
        }
        return result;
    }

    private Point getLocationPoint(Coordinate coordinate, NavigationLocation navigationLocation, BufferedImage backgroundImage, GeoRectangle bounds) {
        if (backgroundImage == null) {
            return tileGeometry.getPoint(navigationLocation, coordinate.getLongitude(), coordinate.getLatitude());
        }
        return getPoint(bounds, backgroundImage.getWidth(), backgroundImage.getHeight(), coordinate);
    }

    /**
     * Draws a 2-pixel red line, 75% opaque, dashed 7 on and 7 off. Any point closer than 10 pixels
     * to the last kept point is dropped; for example, points at x 0, 4 and 12 keep only 0 and 12.
     * The composite and stroke stay set on g afterwards.
     */
    private void paintRoute(Graphics2D g, TileGeometry tileGeometry, NavigationLocation navigationLocation, List<Location> route) {
        g.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
        );
        g.setColor(Color.RED);
        float transparency = 0.75f;
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency));
        float[] dashPattern = {7, 7};
        g.setStroke(new BasicStroke(2,
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0f, dashPattern, 0f));


        List<Point> points = new ArrayList<>();
        Point previousPoint = null;
        final double minimumDistance = 10.0;
        for (Location location : route) {
            Point point = tileGeometry.getPoint(navigationLocation, location.getLongitude(), location.getLatitude());
            if (previousPoint != null) {
                double distance = point.distance(previousPoint);
                if (distance < minimumDistance) {
                    continue;
                }
            }
            points.add(point);
            previousPoint = point;
        }


        int[] xPoints = new int[points.size()];
        int[] yPoints = new int[points.size()];
        int index = 0;
        for (Point point : points) {
            xPoints[index] = point.getX();
            yPoints[index] = point.getY();
            index++;
        }

        g.drawPolyline(xPoints, yPoints, points.size());
    }

    /**
     * Read from the source tree each time getImage runs.
     */
    private BufferedImage getMountainImage() throws IOException {
        File file = new File(Util.getGitFolderRoot(), "src/main/resources/images/mountain2_blue_36a.png");
        System.out.println("Reading mountain image from " + file.getAbsolutePath());
        return ImageIO.read(file);
    }

    /**
     * Tiles come from the on-disk cache under the cache folder, with the internet fetcher for the
     * rest.
     */
    private TilePainter createPainter() {
        File tileCacheLocation = new File(TILE_CACHE_LOCATION);

        SlippyTileSource cyclemapTileSource = new SlippyTileSource(
                new DiskSlippyFileCache(new File(tileCacheLocation, "cyclemaptiles")), RAM_CACHE_SIZE_IN_TILES,
                new InternetSlippyTileFetcher("http://tile.thunderforest.com/cycle", "?apikey=YOUR_API_KEY"),
                null,
                17);

        return new TilePainter(256, 256, cyclemapTileSource);
    }


    /**
     * Each row gives the peak's latitude and longitude in columns 0 and 1, its name in column 2,
     * and the top-left corner, bottom-right corner and zoom in columns 24 to 26. The route comes
     * from the GPX file named after the peak. With no background, the map is painted from tiles at
     * non-retina scale and saved as name_route.png. Rows starting with "Lat" are treated as
     * headers.
     */
    private static void createWalkImages(String csvFilename, String outputFolder) throws IOException, ParsingException {

        List<String> lines = Files.readLines(new File(csvFilename), StandardCharsets.UTF_8);
        File output = new File(outputFolder);
        Splitter splitter = Splitter.on('\t');
        for (String line : lines)
        {
            if (line.startsWith("Lat")) {
                // Skip title line
                continue;
            }
            System.out.println(line);
            List<String> values = splitter.splitToList(line);
            String topLeftString = values.get(24);
            String bottomRightString = values.get(25);
            String zoomString = values.get(26);
            String name = values.get(2);
            String latString = values.get(0);
            String lngString = values.get(1);

            Location peak = new Location(Double.parseDouble(latString), Double.parseDouble(lngString));

            int zoom = Integer.parseInt(zoomString);
            CoordinateImpl topLeft = CoordinateImpl.fromCommaString(topLeftString);
            CoordinateImpl bottomRight = CoordinateImpl.fromCommaString(bottomRightString);

            GeoRectangle bounds = GeoRectangle.getBoundingBox(topLeft, bottomRight);

            ImageExporter imageExporter = new ImageExporter();

            List<Location> route = readRoute(name);

            List<Location> peaks = Collections.singletonList(peak);
            BufferedImage image = imageExporter.getImage(bounds, zoom, peaks, route, null,
                    false, 30.0f, true);

            File file = new File(output, name + "_route.png");
            ImageIO.write(image, "png", file);

            System.out.println("Wrote image to " + file.getName());
        }
    }

    /**
     * Looks for "<peakName>.gpx" in the Mountain Routes folder of the project.
     */
    private static List<Location> readRoute(String peakName) throws IOException, ParsingException {

        File routesFolder = new File(PROJECT_FOLDER, "Mountain Routes");
        File gpxFile = new File(routesFolder, peakName + ".gpx");

        return GPXReader.getCoordinatesFromGPX(gpxFile);
    }

    /**
     * Several regions are set up, but only the one assigned to region is rendered. wholeMap has no
     * region filter, so it takes every row except Whole and Other, and draws on a transparent
     * image.
     */
    public static void main(String[] args) {

        GeoRectangle westBounds = GeoRectangle.getBoundingBox(new CoordinateImpl(-33.200, 149.700), new CoordinateImpl(-34.000, 150.600));
        GeoRectangle centralBounds = GeoRectangle.getBoundingBox(new CoordinateImpl(-32.828, 149.883), new CoordinateImpl(-33.232, 150.437));

        GeoRectangle northwestBounds = GeoRectangle.getBoundingBox(new CoordinateImpl(-32.672951, 149.826), new CoordinateImpl(-33.19981, 150.363));

        GeoRectangle wollemiBounds = GeoRectangle.getBoundingBox(new CoordinateImpl(-32.946, 150.150), new CoordinateImpl(-32.781, 150.500));

        centralBounds = GeoRectangle.getBoundingBox(new CoordinateImpl(-34.218978, 149.904264), new CoordinateImpl(-34.929800, 151.058));

        GeoRectangle southBounds = GeoRectangle.getBoundingBox(new CoordinateImpl(-34.218978, 149.963483), new CoordinateImpl(-34.929800, 151.058));

        GeoRectangle northBounds = GeoRectangle.getBoundingBox(new CoordinateImpl(-32.441, 150.489023), new CoordinateImpl(-33.492675, 151.562));

        GeoRectangle wholeBounds = GeoRectangle.getBoundingBox(new CoordinateImpl(-32.38715, 149.280581), new CoordinateImpl(-34.936721, 151.892581));

        RegionDetails central = new RegionDetails(westBounds, "West845000.png", "Map_Central.png", "West");

        RegionDetails northWest = new RegionDetails(northwestBounds, "Northwest Area_raw.png", "Map_NorthWest_OSM.png", "NorthWest");

        northWest.fontScale = 25.0f;

        RegionDetails south = new RegionDetails(southBounds, "South845000v5.png", "Map_South.png", "South");
        RegionDetails north = new RegionDetails(northBounds, "Map_north_bg.png", "Map_North.png", "North");

        RegionDetails wollemi = new RegionDetails(wollemiBounds, "Wollemi Area_raw.png", "Map_wollemi_215k.png", "Wollemi");

        RegionDetails wholeMap = new RegionDetails(wholeBounds, "wholemap.png", "AllRegionsLocations2.png");
        wholeMap.useBackgroundImage = false;
        wholeMap.fontScale = 20.0f;

        RegionDetails region = central;

        try {
            createRegionMap(region);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * regionFilter lists the values of the sheet's region column to keep; an empty list keeps all
     * rows.
     */
    private static class RegionDetails {
        GeoRectangle bounds;
        String backgroundImage;
        String outputImage;

        String[] regionFilter;

        float fontScale = 30.0f;

        boolean useBackgroundImage = true;

        private RegionDetails(GeoRectangle bounds, String backgroundImage, String outputImage, String... regionFilter) {
            this.bounds = bounds;
            this.backgroundImage = backgroundImage;
            this.outputImage = outputImage;
            this.regionFilter = regionFilter;
        }
    }

    /**
     * The background must already exist in the maps folder, otherwise FileNotFoundException. It is
     * drawn at retina scale with no route, so zoom 10 only sets the tile-geometry anchor.
     */
    private static void createRegionMap(
            RegionDetails region
    ) throws IOException {
        int zoom = 10;

        List<Location> locations = readLocations(new File(Util.getDropboxRootFolder(), "projects/Sydney Abels Book/Book/SourceDocuments/AbelsBookA5Template_tabs.csv"),
                region.regionFilter);

        File mapsDirectory = new File(Util.getDropboxRootFolder(), "projects/Sydney Abels Book/Maps");

        File inputFile = new File(mapsDirectory, region.backgroundImage);

        if (!inputFile.exists()) {
            throw new FileNotFoundException("File does not exist: " + inputFile);
        }

        BufferedImage backgroundImage = ImageIO.read(inputFile);


        ImageExporter imageExporter = new ImageExporter();

        BufferedImage image = imageExporter.getImage(region.bounds, zoom, locations, null, backgroundImage,
                true, region.fontScale, region.useBackgroundImage);

        File outputImage = new File(mapsDirectory, region.outputImage);

        ImageIO.write(image, "png", outputImage);

        System.out.println("Wrote result to " + outputImage.getAbsolutePath());
    }


    /**
     * Fetches the Overpass XML for the bounds with a 30-second timeout and writes it as UTF-8.
     */
    private static void downloadOsmData(GeoRectangle bounds, File outputFile) throws IOException {
        int timeoutMs = 30000;
        String xml = new OSMOverpassMapDownloader(timeoutMs).getXML(bounds);

        com.google.common.io.Files.asCharSink(outputFile, StandardCharsets.UTF_8).write(xml);

    }


    /**
     * Any line containing "Lat" anywhere is taken as a header. Rows in region Whole or Other are
     * always dropped, and others are kept only if they match the filter, when one is given.
     * xoffset and yoffset tags are added only when the row reaches column 15.
     */
    private static List<Location> readLocations(File filePath, String ...regionFilter) throws IOException {
        System.out.println("Reading mountains list from " + filePath.getAbsolutePath());

        List<String> lines = com.google.common.io.Files.readLines(filePath, StandardCharsets.UTF_8);

        List<String> regions = Arrays.asList(regionFilter);

        Splitter splitter = Splitter.on('\t');
        List<Location> result = new ArrayList<>();
        for (String line : lines)
        {
            if (line.contains("Lat")) {
                // Skip title line
                continue;
            }
            System.out.println(line);
            List<String> values = splitter.splitToList(line);
            String region = values.get(INDEX_REGION);
            System.out.println("Region=" + region);
            if (region.equals("Whole")) {
                continue;
            }
            if (region.equals("Other")) {
                continue;
            }

            if (!regions.isEmpty()) {
                if (!regions.contains(region)) {
                    continue;
                }
            }

            double lat = Double.parseDouble(values.get(0));
            double lng = Double.parseDouble(values.get(1));
            String name = values.get(INDEX_NAME);
            String index = values.get(INDEX_INDEX);

            System.out.println("Adding " + name);
            Location location = new Location(lat, lng);
            location.addTag("description", name);
            location.addTag("index", index);
            if (values.size() > INDEX_YOFFSET) {
                location.addTag("xoffset", values.get(INDEX_XOFFSET));
                location.addTag("yoffset", values.get(INDEX_YOFFSET));
            }
            result.add(location);
        }
        return result;
    }

    /**
     * Maps a coordinate linearly into the image and truncates to whole pixels. For example, with
     * bounds starting at longitude 150, 1 degree wide, on a 1000-pixel-wide image, longitude
     * 150.25 gives x = 250; with maxY -33, 1 degree high, on an 800-pixel-high image, latitude
     * -33.5 gives y = 400. Coordinates outside the bounds give null.
     */
    public static Point getPoint(GeoRectangle imageGeoBounds, int imageWidth, int imageHeight, Coordinate coordinate) {
        if (!imageGeoBounds.contains(coordinate)) {
            return null;
        }
        double lngOffset = coordinate.getLongitude() - imageGeoBounds.getLongitude();
        int x = (int) (imageWidth * lngOffset / imageGeoBounds.getWidth());

        double latOffset = imageGeoBounds.getMaxY() - coordinate.getLatitude();
        int y = (int) (imageHeight * latOffset / imageGeoBounds.getHeight());

        return new Point(x, y);
    }
}
