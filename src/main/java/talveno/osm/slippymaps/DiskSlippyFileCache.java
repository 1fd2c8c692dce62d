package talveno.osm.slippymaps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Keeps the image bytes of one map layer's tiles as files directory/zoom/x/y.png. Folders are made
 * when a tile is written; files may vanish at any time (the cache is trimmed), which is just a miss.
 */
public class DiskSlippyFileCache {
    private final File directory;

    public DiskSlippyFileCache(File directory) {
        this.directory = directory;
    }

    private File getFile(SlippyTileNumber tile) {
        return new File(directory, tile.getZoom() + File.separator + tile.getX() + File.separator + tile.getY() + ".png");
    }

    /**
     * The stored bytes, or null when the tile is not on disk.
     */
    public byte[] read(SlippyTileNumber tile) {
        try {
            return Files.readAllBytes(getFile(tile).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Stores the bytes, replacing an older copy. A temporary file is moved into place, so a reader
     * never sees half a tile.
     */
    public void write(SlippyTileNumber tile, byte[] bytes) throws IOException {
        File file = getFile(tile);
        Files.createDirectories(file.getParentFile().toPath());
        File temporary = File.createTempFile("tile", ".part", file.getParentFile());
        try {
            Files.write(temporary.toPath(), bytes);
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary.toPath());
        }
    }
}
