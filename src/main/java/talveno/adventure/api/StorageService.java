/*
 * Works out where the application keeps its data when the service is constructed: a folder saved
 * in the user preferences if it still exists, otherwise an OS default that is then written back to
 * the preferences. The map tile cache sits under that folder, or under a folder named by an
 * environment variable, with tiles in its "osmdata" subfolder. The data folder is resolved first
 * because the default cache location derives from it. A background cache trim starts on the chosen
 * cache folder. A folder that cannot be created aborts construction with a RuntimeException.
 */
package talveno.adventure.api;

import java.io.File;

import net.harawata.appdirs.AppDirs;
import net.harawata.appdirs.AppDirsFactory;

import talveno.adventure.FileCacheTrimmer;
import talveno.adventure.UserPreferencesService;
import talveno.adventure.Utils;
import talveno.osm.mapfetch.FileOSMTileCache;

public class StorageService {
    private File applicationDataDirectory;
    private FileOSMTileCache fileOsmTileCache;

    public StorageService(UserPreferencesService userPreferencesService) {
        this.applicationDataDirectory = readApplicationDataDirectory(userPreferencesService);
        File cacheLocation = calculateMapCacheLocation(applicationDataDirectory);
        this.fileOsmTileCache = new FileOSMTileCache(Utils.createDirectoryIfDoesntExist(new File(cacheLocation, "osmdata")));
        new FileCacheTrimmer(cacheLocation).trimCacheInBackground(2000);
    }

    public File getApplicationDataDirectory() {
        return applicationDataDirectory;
    }

    public FileOSMTileCache getFileOsmTileCache() {
        return fileOsmTileCache;
    }

    private File readApplicationDataDirectory(UserPreferencesService userPreferencesService) {
        File result = userPreferencesService.getApplicationDataFolder();
        // A null preference, a deleted folder or a path to a plain file all fall back to the OS
        // default, and its absolute path replaces the stored preference.
        if (result == null || !result.isDirectory()) {
            result = getOSApplicationDataDirectory();
            userPreferencesService.setApplicationDataFolder(result.getAbsolutePath());
        }
        return result;
    }

    private File getOSApplicationDataDirectory() {
        if (isLinux()) {
            // This environment override applies on Linux only and is returned without being
            // created or checked, unlike the default home folder.
            String override = System.getenv("talveno.adventureplanner.userdir");

            if (override != null) {
                System.out.println("Overriding app folder to " + override);
                return new File(override);
            }

            String homeFolderString = System.getProperty("user.home");
            File result = new File(homeFolderString, ".adventureplanner");
            // mkdirs also creates missing parent folders; if creation fails the unchecked
            // exception ends the StorageService constructor.
            if (!result.exists() && !result.mkdirs()) {
                throw new RuntimeException("Cache folder could not be created: " + result.getAbsolutePath());
            }

            return result;
        }

        // On other systems the user's own data directory is used, which needs no admin rights.
        AppDirs appDirs = AppDirsFactory.getInstance();
        // Uses the per-user data folder for the "AdventurePlanner" name, with no version or author
        // parts in the path.
        File result = new File(appDirs.getUserDataDir("AdventurePlanner", null, null));

        if (!result.exists() && !result.mkdirs()) {
            throw new RuntimeException("Cache folder could not be created: " + result.getAbsolutePath());
        }

        return result;
    }

    private static boolean isLinux() {
        String os = System.getProperty("os.name");
        // The match ignores case, so "Linux" counts while "Mac OS X" and "Windows 10" fall through
        // to the AppDirs path.
        return os.toLowerCase().contains("linux");
    }

    private File calculateMapCacheLocation(File applicationDataDirectory) {
        String mapCacheOverride = System.getenv("TALVENO_OSM_MAPPANEL_CACHEDIR");
        System.out.println("TALVENO_OSM_MAPPANEL_CACHEDIR = " + mapCacheOverride);
        // When the variable is set it replaces the whole cache location, which may then lie
        // outside the data folder; when unset the cache is "mapcache" under the data folder.
        File result = mapCacheOverride != null ? new File(mapCacheOverride) : new File(applicationDataDirectory, "mapcache");
        System.out.println("Map Panel tileCacheLocation is " + result);
        if (!result.isDirectory() && !result.mkdirs())
            throw new RuntimeException("MapCache folder could not be created: " + result.getAbsolutePath());
        return result;
    }
}
