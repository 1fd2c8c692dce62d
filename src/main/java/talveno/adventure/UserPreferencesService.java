/*
 * Keeps user settings under fixed string keys in the per-user preferences node of this class's
 * package. Getters fall back to a default when a key is absent. Each setter writes its value and
 * then flushes it to the backing store; a flush failure is only printed. The recent files are kept
 * as one string of paths joined by the platform's path separator.
 */
package talveno.adventure;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import talveno.osm.mappanel.NavigationLocation;

/**
 * The user's settings, kept in the Java preferences store between runs.
 */
public class UserPreferencesService {

    private static final String MOST_RECENT_MOBILITY_TYPE = "MostRecentMobilityType";
    private static final String LAST_LOCATION_LATITUDE = "LastLocation_Latitude";
    private static final String LAST_LOCATION_LONGITUDE = "LastLocation_Longitude";
    private static final String LAST_LOCATION_ZOOM = "LastLocation_Zoom";
    private static final String APPLICATION_DATA_FOLDER = "ApplicationDataFolder";
    private static final String SAVE_FOLDER = "SaveFolder";
    private static final String RECENT_FILES = "RecentFiles";
    private static final String SHOW_DISTANCE_SCALE = "ShowDistanceScale";
    /**
     * Cap on the recent files list; a file added to a full list pushes the oldest one out.
     */
    private static final int MAXIMUM_RECENT_FILES = 10;

    private final Preferences preferences;

    public UserPreferencesService() {
        preferences = Preferences.userNodeForPackage(UserPreferencesService.class);
    }

    public Preferences getPreferences() {
        return preferences;
    }

    /**
     * Walking when nothing, or an unknown name, is stored.
     */
    public MobilityType getMostRecentMobilityType() {
        try {
            // valueOf throws for a stored name that matches no constant, and that case also yields
            // walking.
            return MobilityType.valueOf(preferences.get(MOST_RECENT_MOBILITY_TYPE, MobilityType.WALKING.name()));
        } catch (IllegalArgumentException e) {
            return MobilityType.WALKING;
        }
    }

    public void setMostRecentMobilityType(MobilityType mobilityType) {
        preferences.put(MOST_RECENT_MOBILITY_TYPE, mobilityType.name());
        flush();
    }

    /**
     * Null when no location has been stored yet.
     */
    public NavigationLocation getLastLocation() {
        // The zoom key alone decides whether a location is stored; latitude and longitude fall
        // back to 0 only when zoom is present without them.
        if (preferences.get(LAST_LOCATION_ZOOM, null) == null) return null;
        return new NavigationLocation(preferences.getDouble(LAST_LOCATION_LATITUDE, 0),
                preferences.getDouble(LAST_LOCATION_LONGITUDE, 0), preferences.getInt(LAST_LOCATION_ZOOM, 0));
    }

    public void setLastLocation(NavigationLocation location) {
        preferences.putDouble(LAST_LOCATION_LATITUDE, location.getLatitude());
        preferences.putDouble(LAST_LOCATION_LONGITUDE, location.getLongitude());
        preferences.putInt(LAST_LOCATION_ZOOM, location.getZoom());
        flush();
    }

    /**
     * Null when no folder has been stored yet.
     */
    public File getApplicationDataFolder() {
        String path = preferences.get(APPLICATION_DATA_FOLDER, null);
        return path == null ? null : new File(path);
    }

    public void setApplicationDataFolder(String absolutePath) {
        preferences.put(APPLICATION_DATA_FOLDER, absolutePath);
        flush();
    }

    /**
     * The folder last used to load or save files; the home folder at first.
     */
    public File getSaveFolder() {
        // The stored path is used as it stands, without checking that the folder still exists.
        return new File(preferences.get(SAVE_FOLDER, System.getProperty("user.home")));
    }

    public void setSaveFolder(File folder) {
        preferences.put(SAVE_FOLDER, folder.getAbsolutePath());
        flush();
    }

    /**
     * Puts the file at the front of the recent files, dropping the oldest beyond ten.
     */
    public void addRecentFile(File file) {
        List<File> files = getRecentFiles();
        // File.equals compares path names, so a file already listed under the same path moves to
        // the front instead of appearing twice.
        files.remove(file);
        files.addFirst(file);
        StringBuilder value = new StringBuilder();
        // For example, ten stored files plus a new one make eleven, and only the first ten are
        // written.
        for (File recentFile : files.subList(0, Math.min(files.size(), MAXIMUM_RECENT_FILES))) {
            String path = recentFile.getAbsolutePath();
            // Stops before the value would exceed the longest string the preferences store accepts
            // (put rejects longer values), so later files are dropped; the 1 allows for a
            // separator.
            if (value.length() + path.length() + 1 > Preferences.MAX_VALUE_LENGTH) break;
            if (!value.isEmpty()) value.append(File.pathSeparatorChar);
            value.append(path);
        }
        preferences.put(RECENT_FILES, value.toString());
        flush();
    }

    /**
     * The recent files, most recent first, as a new list.
     */
    public List<File> getRecentFiles() {
        List<File> result = new ArrayList<>();
        String value = preferences.get(RECENT_FILES, "");
        // An empty stored value splits into one empty string, which is skipped, so nothing stored
        // gives an empty list.
        for (String path : value.split(File.pathSeparator)) {
            if (!path.isEmpty()) result.add(new File(path));
        }
        return result;
    }

    public boolean isShowDistanceScale() {
        // The distance scale is shown until the user turns it off.
        return preferences.getBoolean(SHOW_DISTANCE_SCALE, true);
    }

    public void setShowDistanceScale(boolean showDistanceScale) {
        preferences.putBoolean(SHOW_DISTANCE_SCALE, showDistanceScale);
        flush();
    }

    private void flush() {
        try {
            // Pushes the change to the backing store at once, so it survives even if the program
            // stops before the store would write it on its own.
            preferences.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }
}
