package talveno.osm.elevationsrtm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Keeps SRTM tiles on disk, one unzipped &lt;Name&gt;.hgt file per tile in one folder.
 */
public class FileSRTMCache {
    private final File directory;
    private final int size;

    /**
     * @param size samples along a tile side: 1201 for SRTM3, 3601 for SRTM1
     */
    public FileSRTMCache(File directory, int size) {
        this.directory = directory;
        this.size = size;
    }

    /**
     * @return the tile, or null when it is not on disk or cannot be read
     */
    public ElevationBlock get(TilePoint tilePoint) {
        File file = getFile(tilePoint);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new ElevationBlock(size, Files.readAllBytes(file.toPath()));
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("Cannot read SRTM tile " + file + ": " + e);
            return null;
        }
    }

    public boolean contains(TilePoint tilePoint) {
        return getFile(tilePoint).isFile();
    }

    /**
     * Stores the .hgt contents of a tile. Written to a temporary file and then renamed, so a
     * broken write leaves no partial tile behind.
     */
    public void put(TilePoint tilePoint, byte[] hgt) throws IOException {
        File temporary = new File(directory, tilePoint + ".hgt.part");
        Files.write(temporary.toPath(), hgt);
        Files.move(temporary.toPath(), getFile(tilePoint).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public int getSize() {
        return size;
    }

    private File getFile(TilePoint tilePoint) {
        return new File(directory, tilePoint + ".hgt");
    }
}
