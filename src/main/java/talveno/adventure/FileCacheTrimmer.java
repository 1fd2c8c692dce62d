package talveno.adventure;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Keeps a file cache under a size limit by deleting its least recently modified files.
 */
public class FileCacheTrimmer {

    private static final long BYTES_PER_MEGABYTE = 1024 * 1024;

    private final File cacheDirectory;

    public FileCacheTrimmer(File cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    /**
     * Trims the cache to the limit, in megabytes, on a daemon thread.
     */
    public void trimCacheInBackground(int limitInMegabytes) {
        Thread thread = new Thread(() -> trimCache(limitInMegabytes * BYTES_PER_MEGABYTE), "FileCacheTrimmer");
        thread.setDaemon(true);
        thread.start();
    }

    private void trimCache(long limitInBytes) {
        if (!cacheDirectory.isDirectory()) return;
        try (Stream<Path> paths = Files.walk(cacheDirectory.toPath())) {
            List<File> files = paths.map(Path::toFile).filter(File::isFile)
                    .sorted(Comparator.comparingLong(File::lastModified)).toList();
            long total = 0;
            for (File file : files) {
                total += file.length();
            }
            for (File file : files) {
                if (total <= limitInBytes) break;
                long length = file.length();
                if (file.delete()) {
                    total -= length;
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
