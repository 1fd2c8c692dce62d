package talveno.adventure;

import java.io.File;

/**
 * Small file helpers.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Creates the directory (and its parents) when it is not there yet and returns it.
     */
    public static File createDirectoryIfDoesntExist(File directory) {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new RuntimeException("Directory could not be created: " + directory.getAbsolutePath());
        }
        return directory;
    }
}
