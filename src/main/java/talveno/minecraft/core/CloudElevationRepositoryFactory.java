package talveno.minecraft.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import talveno.minecraft.terrain3d.AwtImageReader;

/**
 * Opens a world of the cloud elevation store: a folder per world holding, in the layout that UsgsTileConverter
 * writes, the PNG tiles, their file list fileList_&lt;world&gt;_png.txt and the EPSG sidecar &lt;world&gt;_png.html.
 * The file list, the sidecar and the tiles are fetched once into &lt;cacheFolder&gt;/&lt;world&gt;/.
 * <p>
 * {@link #ELEVATION_STORE} names a host under the reserved ".invalid" top-level domain, which never reaches a real
 * machine; stubs/hosts maps it to the stand-in server (stubs/StandInServer.java).
 */
public class CloudElevationRepositoryFactory {

    public static final String ELEVATION_STORE = "https://elevation-tiles.invalid/";

    private static final Pattern EPSG_CODE = Pattern.compile("EPSG Code:\\s*(\\d+)");

    private final String worldKey;
    private final File cacheFolder;
    private final AwtImageReader imageReader;
    private final int downloadAttempts;

    /**
     * @param downloadAttempts how many times a file of the store is asked for before the fetch fails
     */
    public CloudElevationRepositoryFactory(String worldKey, File cacheFolder, AwtImageReader imageReader, int downloadAttempts) {
        this.worldKey = worldKey;
        this.cacheFolder = cacheFolder;
        this.imageReader = imageReader;
        this.downloadAttempts = downloadAttempts;
    }

    /**
     * @throws IOException if the file list or the sidecar cannot be fetched or holds no EPSG code
     */
    public ElevationRepository getElevationRepository() throws IOException {
        URI worldFolder = URI.create(ELEVATION_STORE + worldKey + "/png/");
        File worldCache = new File(cacheFolder, worldKey);
        List<String> fileList = Files.readAllLines(fetch(worldFolder, worldCache, "fileList_" + worldKey + "_png.txt").toPath(), StandardCharsets.UTF_8);
        String sidecar = Files.readString(fetch(worldFolder, worldCache, worldKey + "_png.html").toPath(), StandardCharsets.UTF_8);
        Matcher epsgCode = EPSG_CODE.matcher(sidecar);
        if (!epsgCode.find()) {
            throw new IOException("No EPSG code in the sidecar of " + worldKey);
        }
        Map<String, String> tileFileNames = new HashMap<>();
        for (String name : fileList) {
            if (name.endsWith(".png")) {
                tileFileNames.put(name.split("_")[1], name.trim());
            }
        }
        return new ElevationRepository(worldKey, CoordinateTranslator.getCoordinateTranslatorFromEPSGCode(epsgCode.group(1)),
                tileFileNames, worldFolder, worldCache, imageReader, downloadAttempts);
    }

    private File fetch(URI worldFolder, File worldCache, String name) throws IOException {
        File file = new File(worldCache, name);
        if (!file.exists()) {
            download(worldFolder.resolve(name), file, downloadAttempts);
        }
        return file;
    }

    /**
     * Writes to a temporary file first, so the file appears only when whole.
     */
    static void download(URI uri, File file, int attempts) throws IOException {
        Files.createDirectories(file.getParentFile().toPath());
        for (int attempt = 1; ; attempt++) {
            Path part = Files.createTempFile(file.getParentFile().toPath(), file.getName(), ".part");
            try (InputStream in = uri.toURL().openStream()) {
                Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
                Files.move(part, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (IOException e) {
                Files.deleteIfExists(part);
                if (attempt >= attempts) {
                    throw e;
                }
            }
        }
    }
}
