package talveno.osm.mapfetch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * The folder of downloaded OpenStreetMap data: one OSM XML file per slippy tile, named
 * zoom_x_y.osm. Whoever downloads a tile writes its XML to getFile(tile), so the file's
 * modification time is the time of the download.
 */
public class FileOSMTileCache {

    private final File rootDirectory;

    public FileOSMTileCache(File rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    public File getRootDirectory() {
        return rootDirectory;
    }

    public File getFile(SlippyTileNumber tile) {
        return new File(rootDirectory, tile.getZoom() + "_" + tile.getX() + "_" + tile.getY() + ".osm");
    }

    public boolean hasTile(SlippyTileNumber tile) {
        return getFile(tile).isFile();
    }

    /**
     * Throws FileNotFoundException when the tile is not cached.
     */
    public InputStream getOSMDataAsStream(SlippyTileNumber tile) throws IOException {
        return new BufferedInputStream(new FileInputStream(getFile(tile)));
    }
}
