package talveno.adventure.abels;

import java.io.File;

/**
 * The folders the book tools read from. Neither method throws, since ImageExporter reads one of them in a static
 * initializer.
 */
public final class Util {

    /**
     * System property, or else environment variable, naming the Dropbox folder that holds "projects/Sydney Abels Book".
     */
    private static final String DROPBOX_FOLDER_PROPERTY = "abels.dropbox";
    private static final String DROPBOX_FOLDER_VARIABLE = "ABELS_DROPBOX";

    private Util() {
    }

    /**
     * @return the folder the setting names, else "Dropbox" in the user's home folder
     */
    public static File getDropboxRootFolder() {
        String folder = System.getProperty(DROPBOX_FOLDER_PROPERTY, System.getenv(DROPBOX_FOLDER_VARIABLE));
        if (folder != null && !folder.isBlank()) {
            return new File(folder);
        }
        return new File(System.getProperty("user.home"), "Dropbox");
    }

    /**
     * @return the nearest folder at or above the working folder that holds a git checkout or a pom.xml, else the
     * working folder
     */
    public static File getGitFolderRoot() {
        File workingFolder = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (File folder = workingFolder; folder != null; folder = folder.getParentFile()) {
            if (new File(folder, ".git").exists() || new File(folder, "pom.xml").isFile()) {
                return folder;
            }
        }
        return workingFolder;
    }
}
