/*
 * Stand-in for the internet servers the planner talks to, which cannot be reached here:
 * the map tile hosts (OpenStreetMap, Thunderforest and the tile hosts in AdventureMapPanel), the
 * Overpass API (overpass-api.de), the SRTM tile host (dds.cr.usgs.gov), the geocoder
 * (nominatim.openstreetmap.org), the freight-train feed (freight-trains.invalid, a made-up host:
 * the real feed is not known) and the NSW elevation-tile store (elevation-tiles.invalid, likewise
 * made up under the reserved .invalid domain). It is not their software: tiles are plain PNGs
 * showing their z/x/y, Overpass and the geocoder answer from the made-up OSM file
 * stubs/standin-osm.xml, SRTM and elevation tiles come from a smooth height formula, the trains run
 * to and fro on straight lines as the clock goes.
 *
 * Start it from the project root with the Temurin 25 JDK (binds ports 80 and 443, so run as root):
 *     java stubs/StandInServer.java
 * and start the program with
 *     -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/standin.p12 -Djavax.net.ssl.trustStorePassword=standin
 * so that the real host names reach 127.0.0.1 and the self-signed certificate is trusted.
 *
 * The key store stubs/standin.p12 (password "standin", a self-signed certificate naming every host of
 * stubs/hosts) is made by stubs/make-keystore.sh; run it again after adding a host to stubs/hosts.
 * To answer a new host, add its handler to HOSTS.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInServer {

    interface Handler {
        void handle(HttpExchange exchange, String path) throws Exception;
    }

    /** Handlers by host name; any other host is a map tile host. */
    static final Map<String, Handler> HOSTS = Map.of(
            "overpass-api.de", StandInServer::overpass,
            "dds.cr.usgs.gov", StandInServer::srtm,
            "nominatim.openstreetmap.org", StandInServer::geocoder,
            "freight-trains.invalid", StandInServer::freightTrains,
            "elevation-tiles.invalid", StandInServer::elevationStore);

    static final char[] PASSWORD = "standin".toCharArray();
    static final Pattern BOX = Pattern.compile("(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)");
    static final Pattern SRTM_TILE = Pattern.compile("/([NS])(\\d\\d)([EW])(\\d\\d\\d)\\.hgt\\.zip$");

    static final Pattern ELEVATION_FILE = Pattern.compile("/(\\w+)/png/([^/]+)");

    /** An elevation world of MGA zone 56: the tiles whose south-west corners lie in [west, east) x [south, north). */
    record ElevationWorld(int west, int south, int east, int north) {
    }

    static final Map<String, ElevationWorld> WORLDS = Map.of(
            "bluemountains", new ElevationWorld(230000, 6240000, 276000, 6290000),
            "sydneywest", new ElevationWorld(276000, 6240000, 330000, 6280000));

    static Document osm;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path folder = Path.of(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        osm = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(folder.resolve("standin-osm.xml").toFile());

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(folder.resolve("standin.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", StandInServer::dispatch);
            server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
            server.start();
        }
        System.out.println("Stand-in server listening on 127.0.0.1:80 and 127.0.0.1:443");
    }

    static void dispatch(HttpExchange exchange) {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            HOSTS.getOrDefault(host, StandInServer::tile).handle(exchange, exchange.getRequestURI().getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void fail(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "text/plain", message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Map tile: the last three numbers of the path. ArcGIS MapServer paths (".../tile/{z}/{y}/{x}")
     * put the row first, every other template here is {z}/{x}/{y}.
     */
    static void tile(HttpExchange exchange, String path) throws Exception {
        Matcher m = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)(\\.\\w+)?$").matcher(path);
        if (!m.find()) {
            fail(exchange, 404, "no tile in " + path);
            return;
        }
        boolean rowFirst = path.contains("/MapServer/tile/");
        int z = Integer.parseInt(m.group(1));
        long x = Long.parseLong(m.group(rowFirst ? 3 : 2));
        long y = Long.parseLong(m.group(rowFirst ? 2 : 3));
        if (z > 30 || x >= 1L << z || y >= 1L << z) {
            fail(exchange, 404, "no tile " + z + "/" + x + "/" + y);
            return;
        }
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(Math.floorMod(host.hashCode(), 360) / 360f, 0.12f, 0.97f));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.LIGHT_GRAY);
        for (int i = 32; i < 256; i += 32) {
            g.drawLine(i, 0, i, 255);
            g.drawLine(0, i, 255, i);
        }
        g.setColor(Color.DARK_GRAY);
        g.setStroke(new BasicStroke(2));
        g.drawRect(1, 1, 254, 254);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        g.drawString("z " + z, 20, 90);
        g.drawString("x " + x, 20, 130);
        g.drawString("y " + y, 20, 170);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        g.drawString(host, 20, 230);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    /**
     * Overpass: the box (south,west,north,east) of the query; every way of the OSM file with a node
     * in the box, with all its nodes, and every tagged node in the box.
     */
    static void overpass(HttpExchange exchange, String path) throws Exception {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        String form = body.isBlank() && query != null ? query : body;
        for (String field : form.split("&")) {
            if (field.startsWith("data=")) {
                form = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
            }
        }
        Matcher m = BOX.matcher(form);
        if (!m.find()) {
            fail(exchange, 400, "Error: no bounding box (south,west,north,east) in the query");
            return;
        }
        double south = Double.parseDouble(m.group(1)), west = Double.parseDouble(m.group(2));
        double north = Double.parseDouble(m.group(3)), east = Double.parseDouble(m.group(4));

        Set<String> inBox = new HashSet<>();
        NodeList nodes = osm.getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            double lat = Double.parseDouble(node.getAttribute("lat")), lon = Double.parseDouble(node.getAttribute("lon"));
            if (lat >= south && lat <= north && lon >= west && lon <= east) {
                inBox.add(node.getAttribute("id"));
            }
        }
        Set<String> wanted = new HashSet<>();
        List<Element> ways = new ArrayList<>();
        NodeList allWays = osm.getElementsByTagName("way");
        for (int i = 0; i < allWays.getLength(); i++) {
            Element way = (Element) allWays.item(i);
            List<String> refs = new ArrayList<>();
            NodeList nds = way.getElementsByTagName("nd");
            for (int j = 0; j < nds.getLength(); j++) {
                refs.add(((Element) nds.item(j)).getAttribute("ref"));
            }
            if (refs.stream().anyMatch(inBox::contains)) {
                ways.add(way);
                wanted.addAll(refs);
            }
        }
        Document answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = answer.createElement("osm");
        root.setAttribute("version", "0.6");
        root.setAttribute("generator", "stand-in Overpass");
        answer.appendChild(root);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            String id = node.getAttribute("id");
            if (wanted.contains(id) || inBox.contains(id) && node.getElementsByTagName("tag").getLength() > 0) {
                root.appendChild(answer.createTextNode("\n  "));
                root.appendChild(answer.importNode(node, true));
            }
        }
        for (Element way : ways) {
            root.appendChild(answer.createTextNode("\n  "));
            root.appendChild(answer.importNode(way, true));
        }
        root.appendChild(answer.createTextNode("\n"));
        StringWriter xml = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(xml));
        send(exchange, 200, "application/osm3s+xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * SRTM: a zip holding <Tile>.hgt, 1201 x 1201 (SRTM3) or 3601 x 3601 (SRTM1) big-endian int16,
     * row 0 at the north edge; 404 for the sea tiles east of longitude 152.
     */
    static void srtm(HttpExchange exchange, String path) throws Exception {
        Matcher m = SRTM_TILE.matcher(path);
        if (!m.find() || !path.contains("/SRTM3/") && !path.contains("/SRTM1/")) {
            fail(exchange, 404, "Not Found");
            return;
        }
        int tileLat = Integer.parseInt(m.group(2)) * (m.group(1).equals("S") ? -1 : 1);
        int tileLon = Integer.parseInt(m.group(4)) * (m.group(3).equals("W") ? -1 : 1);
        if (tileLon >= 152) {
            fail(exchange, 404, "Not Found");
            return;
        }
        int n = path.contains("/SRTM1/") ? 3601 : 1201;
        String name = m.group(1) + m.group(2) + m.group(3) + m.group(4) + ".hgt";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zipOut = new ZipOutputStream(zip)) {
            zipOut.putNextEntry(new ZipEntry(name));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(zipOut, 1 << 16));
            for (int r = 0; r < n; r++) {
                double lat = tileLat + 1 - r / (double) (n - 1);
                for (int c = 0; c < n; c++) {
                    out.writeShort((int) height(lat, tileLon + c / (double) (n - 1)));
                }
            }
            out.flush();
            zipOut.closeEntry();
        }
        send(exchange, 200, "application/zip", zip.toByteArray());
    }


    /**
     * Geocoder: /search?q=...&format=xml&limit=n; every named node and way of the OSM file whose name
     * holds all the words of q, ignoring case, as a place with its position, box and first other tag.
     */
    static void geocoder(HttpExchange exchange, String path) throws Exception {
        Map<String, String> params = new java.util.HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String field : query == null ? new String[0] : query.split("&")) {
            String[] pair = field.split("=", 2);
            params.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        String q = params.getOrDefault("q", "").trim().toLowerCase(java.util.Locale.ROOT);
        if (!path.equals("/search") || q.isEmpty() || !"xml".equals(params.get("format"))) {
            fail(exchange, 400, "Nothing to search for: /search?q=...&format=xml");
            return;
        }
        int limit = Integer.parseInt(params.getOrDefault("limit", "10"));
        Map<String, double[]> positions = new java.util.HashMap<>();
        NodeList nodes = osm.getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            positions.put(node.getAttribute("id"), new double[] {Double.parseDouble(node.getAttribute("lat")),
                    Double.parseDouble(node.getAttribute("lon"))});
        }
        Document answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = answer.createElement("searchresults");
        root.setAttribute("querystring", params.get("q"));
        answer.appendChild(root);
        for (String kind : List.of("node", "way")) {
            NodeList elements = osm.getElementsByTagName(kind);
            for (int i = 0; i < elements.getLength() && root.getChildNodes().getLength() < limit; i++) {
                Element element = (Element) elements.item(i);
                String name = null, type = null;
                NodeList tags = element.getElementsByTagName("tag");
                for (int j = 0; j < tags.getLength(); j++) {
                    Element tag = (Element) tags.item(j);
                    if (tag.getAttribute("k").equals("name")) {
                        name = tag.getAttribute("v");
                    } else if (type == null) {
                        type = tag.getAttribute("k") + "=" + tag.getAttribute("v");
                    }
                }
                String lower = name == null ? "" : name.toLowerCase(java.util.Locale.ROOT);
                if (name == null || !java.util.Arrays.stream(q.split("\\s+")).allMatch(lower::contains)) {
                    continue;
                }
                List<double[]> points = new ArrayList<>();
                NodeList nds = element.getElementsByTagName("nd");
                for (int j = 0; j < nds.getLength(); j++) {
                    points.add(positions.get(((Element) nds.item(j)).getAttribute("ref")));
                }
                if (points.isEmpty()) {
                    points.add(positions.get(element.getAttribute("id")));
                }
                double[] middle = points.get(points.size() / 2);
                double south = 90, north = -90, west = 180, east = -180;
                for (double[] point : points) {
                    south = Math.min(south, point[0]);
                    north = Math.max(north, point[0]);
                    west = Math.min(west, point[1]);
                    east = Math.max(east, point[1]);
                }
                Element place = answer.createElement("place");
                place.setAttribute("osm_type", kind);
                place.setAttribute("osm_id", element.getAttribute("id"));
                place.setAttribute("lat", Double.toString(middle[0]));
                place.setAttribute("lon", Double.toString(middle[1]));
                place.setAttribute("boundingbox", south + "," + north + "," + west + "," + east);
                place.setAttribute("display_name", name + ", New South Wales, Australia");
                place.setAttribute("class", type == null ? "place" : type.split("=")[0]);
                place.setAttribute("type", type == null ? "yes" : type.split("=")[1]);
                root.appendChild(place);
            }
        }
        StringWriter xml = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(xml));
        send(exchange, 200, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Made-up freight trains: operator, origin and its lat/lon, destination and its lat/lon, km/h. */
    static final Object[][] TRAINS = {
            {"Southern Freight", "Port Botany", -33.965, 151.215, "Port Kembla", -34.465, 150.895, 60},
            {"Coastal Haulage", "Enfield", -33.885, 151.093, "Newcastle", -32.925, 151.745, 70},
            {"Grain Lines", "Moss Vale", -34.548, 150.371, "Chullora", -33.892, 151.053, 50}};

    /**
     * Freight-train feed: /trains.txt, one train a line, "|" between operator, latitude, longitude,
     * heading (degrees from north), origin, destination, local time (ISO) and speed (km/h). Each train
     * runs to and fro on the straight line between its two ends, where the clock puts it.
     */
    static void freightTrains(HttpExchange exchange, String path) throws Exception {
        if (!path.equals("/trains.txt")) {
            fail(exchange, 404, "Not Found");
            return;
        }
        StringBuilder feed = new StringBuilder("# operator|latitude|longitude|heading|origin|destination|time|speed\n");
        double hours = System.currentTimeMillis() / 3600000.0;
        String time = java.time.LocalDateTime.now().withNano(0).toString();
        for (Object[] train : TRAINS) {
            double lat1 = (double) train[2], lon1 = (double) train[3], lat2 = (double) train[5], lon2 = (double) train[6];
            int speed = (int) train[7];
            double kmPerDegree = 111.2;
            double length = Math.hypot(lat2 - lat1, (lon2 - lon1) * Math.cos(Math.toRadians(lat1))) * kmPerDegree;
            double along = (hours * speed) % (2 * length);
            boolean back = along > length;
            double fraction = back ? 2 - along / length : along / length;
            double heading = Math.toDegrees(Math.atan2((lon2 - lon1) * Math.cos(Math.toRadians(lat1)), lat2 - lat1));
            heading = ((back ? heading + 180 : heading) + 360) % 360;
            feed.append(train[0]).append('|')
                    .append(lat1 + fraction * (lat2 - lat1)).append('|').append(lon1 + fraction * (lon2 - lon1)).append('|')
                    .append(Math.round(heading)).append('|')
                    .append(train[back ? 4 : 1]).append('|').append(train[back ? 1 : 4]).append('|')
                    .append(time).append('|').append(speed).append('\n');
        }
        send(exchange, 200, "text/plain; charset=UTF-8", feed.toString().getBytes(StandardCharsets.UTF_8));
    }

    static long height(double lat, double lon) {
        return Math.round(exactHeight(lat, lon));
    }

    static double exactHeight(double lat, double lon) {
        return 400 + 150 * Math.sin(Math.toRadians(lat) * 2000) * Math.cos(Math.toRadians(lon) * 2000)
                + 60 * Math.sin(Math.toRadians(lat) * 20000) * Math.cos(Math.toRadians(lon) * 20000);
    }

    /**
     * NSW elevation store, in the layout UsgsTileConverter writes: /<world>/png/ holds
     * fileList_<world>_png.txt, the EPSG sidecar <world>_png.html and the tiles
     * <world>_<EEENNNN>_56_0002_0002_2m.png, 1000 x 1000 cells of 2 m, 16-bit grey
     * round((h + 500) * 3), column 0 west, row 0 north; h from the SRTM formula at each cell's centre.
     */
    static void elevationStore(HttpExchange exchange, String path) throws Exception {
        Matcher m = ELEVATION_FILE.matcher(path);
        ElevationWorld world = m.matches() ? WORLDS.get(m.group(1)) : null;
        if (world == null) {
            fail(exchange, 404, "Not Found");
            return;
        }
        String key = m.group(1);
        String name = m.group(2);
        List<String> files = new ArrayList<>(List.of(key + "_png.html"));
        for (int x = world.west(); x < world.east(); x += 2000) {
            for (int y = world.south(); y < world.north(); y += 2000) {
                files.add(key + "_" + x / 1000 + y / 1000 + "_56_0002_0002_2m.png");
            }
        }
        files.sort(null);
        if (name.equals("fileList_" + key + "_png.txt")) {
            send(exchange, 200, "text/plain", (String.join("\n", files) + "\n").getBytes(StandardCharsets.UTF_8));
        } else if (name.equals(key + "_png.html")) {
            send(exchange, 200, "text/html", "<html><body><p>EPSG Code: 28356</p></body></html>\n".getBytes(StandardCharsets.UTF_8));
        } else if (files.contains(name)) {
            String tile = name.split("_")[1];
            int x0 = Integer.parseInt(tile.substring(0, 3)) * 1000;
            int y0 = Integer.parseInt(tile.substring(3)) * 1000;
            BufferedImage image = new BufferedImage(1000, 1000, BufferedImage.TYPE_USHORT_GRAY);
            for (int r = 0; r < 1000; r++) {
                for (int c = 0; c < 1000; c++) {
                    double[] latLon = mgaToLatLon(x0 + 2 * c + 1, y0 + 2000 - 2 * r - 1);
                    image.getRaster().setSample(c, r, 0, (int) Math.round((exactHeight(latLon[0], latLon[1]) + 500) * 3));
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else {
            fail(exchange, 404, "Not Found");
        }
    }

    /**
     * Latitude and longitude of an MGA zone 56 easting and northing: the Krueger series of the
     * transverse Mercator on GRS80, the latitude from the conformal latitude by its series.
     */
    static double[] mgaToLatLon(double easting, double northing) {
        double f = 1 / 298.257222101;
        double n = f / (2 - f);
        double e2 = f * (2 - f);
        double a = 0.9996 * 6378137 / (1 + n) * (1 + n * n / 4 + n * n * n * n / 64);
        double[] beta = {n / 2 - 2 * n * n / 3 + 37 * n * n * n / 96, n * n / 48 + n * n * n / 15, 17 * n * n * n / 480};
        double xi = (northing - 10000000) / a;
        double eta = (easting - 500000) / a;
        double xiPrime = xi;
        double etaPrime = eta;
        for (int j = 1; j <= 3; j++) {
            xiPrime -= beta[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
            etaPrime -= beta[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
        }
        double chi = Math.asin(Math.sin(xiPrime) / Math.cosh(etaPrime));
        double lat = chi + (e2 / 2 + 5 * e2 * e2 / 24 + e2 * e2 * e2 / 12) * Math.sin(2 * chi)
                + (7 * e2 * e2 / 48 + 29 * e2 * e2 * e2 / 240) * Math.sin(4 * chi) + 7 * e2 * e2 * e2 / 120 * Math.sin(6 * chi);
        return new double[]{Math.toDegrees(lat), 153 + Math.toDegrees(Math.atan2(Math.sinh(etaPrime), Math.cos(xiPrime)))};
    }
}
