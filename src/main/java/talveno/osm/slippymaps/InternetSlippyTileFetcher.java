package talveno.osm.slippymaps;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Downloads tile images from a tile server. The URL comes from a template in which {z}, {x} and {y}
 * stand for the tile's zoom, column and row, in whatever order the server wants them.
 */
public class InternetSlippyTileFetcher {
    private static final int TIMEOUT_MILLISECONDS = 15000;
    private static final String USER_AGENT = "AdventurePlanner/1.0 (Java route planner)";

    private final String urlTemplate;

    /**
     * A server of the form baseUrl/z/x/y.png followed by suffix (for example an API key query).
     */
    public InternetSlippyTileFetcher(String baseUrl, String suffix) {
        this(baseUrl + "/{z}/{x}/{y}.png" + suffix);
    }

    public InternetSlippyTileFetcher(String urlTemplate) {
        this.urlTemplate = urlTemplate;
    }

    public String getUrl(SlippyTileNumber tile) {
        return urlTemplate.replace("{z}", Integer.toString(tile.getZoom()))
                .replace("{x}", Integer.toString(tile.getX()))
                .replace("{y}", Integer.toString(tile.getY()));
    }

    /**
     * The tile's image bytes. Any answer but HTTP 200 throws.
     */
    public byte[] fetch(SlippyTileNumber tile) throws IOException {
        String url = getUrl(tile);
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
        connection.setReadTimeout(TIMEOUT_MILLISECONDS);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }
}
