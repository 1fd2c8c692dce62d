package talveno.osm.mapfetch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import talveno.osm.GeoRectangle;

/**
 * Downloads the OpenStreetMap data of a box from the Overpass API as OSM XML: every node in the
 * box, every way with a node in the box and all the nodes of those ways.
 * <p>
 * A host that cannot be found or reached gives UnknownHostException or ConnectException as they
 * are, since callers tell those apart; any other failure is an IOException.
 */
public class OSMOverpassMapDownloader {

    private static final String INTERPRETER_URL = "https://overpass-api.de/api/interpreter";

    private final int timeoutMs;

    public OSMOverpassMapDownloader(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public String getXML(GeoRectangle bounds) throws IOException {
        String box = String.format(Locale.ROOT, "%.7f,%.7f,%.7f,%.7f", bounds.getLatitude(),
                bounds.getLongitude(), bounds.getMaxY(), bounds.getMaxX());
        String query = "[out:xml][timeout:" + Math.max(1, timeoutMs / 1000) + "];(node(" + box
                + ");way(bn););(._;>;);out body;";
        byte[] body = ("data=" + URLEncoder.encode(query, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) URI.create(INTERPRETER_URL).toURL().openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("User-Agent", "talveno route planner");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Overpass answered HTTP " + status + " for " + bounds);
            }
            String xml;
            try (InputStream in = connection.getInputStream()) {
                xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Overpass reports a timeout or memory limit inside a 200 answer, with the data cut short.
            if (xml.contains("<remark> runtime error")) {
                throw new IOException("Overpass could not complete the query for " + bounds);
            }
            return xml;
        } finally {
            connection.disconnect();
        }
    }
}
