/*
 * Saves named map locations in user preferences and scrolls the map back to them. "Add
 * Bookmark..." is a map action that reads the popup trigger coordinate and asks for a name. "Goto
 * Bookmark..." is a View menu item bound to Ctrl+B that lists the saved bookmarks and scrolls to a
 * box around the chosen one. Both share one JSON list stored under a single preference key, which
 * is read in full and written back whole on each add.
 */
package talveno.adventure.plugins;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.awt.event.ActionEvent;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;

public class BookmarkPlugin implements AdventurePlugin {
    private static final String BOOKMARKS_KEY = "LocationBookmarks";
    private API api;

    @Override
    public void registerPlugin(API api) {
        this.api = api;
        api.map().addMapAction(getCreateBookmarkAction());
        api.ui().addMenuItem(API.MenuType.VIEW, getGotoBookmarkAction());
    }

    private JMenuItem getGotoBookmarkAction() {
        JMenuItem result = new JMenuItem(new AbstractAction("Goto Bookmark...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // An empty or never-saved list makes the menu item do nothing, and no dialog is
                // shown.
                List<LocationBookmark> bookmarks = readBookmarks();
                if (bookmarks.isEmpty()) {
                    return;
                }

                // The list arrives sorted by name from readBookmarks, and the dialog shows each
                // entry through toString, which is its description. The first entry is
                // preselected, and cancel returns null.
                LocationBookmark selected = (LocationBookmark) JOptionPane.showInputDialog(
                        api.ui().getTopLevelWindow(), "Select Bookmark", "Select Bookmark",
                        JOptionPane.PLAIN_MESSAGE, null, bookmarks.toArray(), bookmarks.get(0));

                if (selected != null) {
                    Coordinate targetCoordinate = selected.coordinate;
                    GeoRectangle area = GeoRectangle.getBoundingBoxFromCentre(
                            targetCoordinate.getLatitude(), targetCoordinate.getLongitude(), 2000);
                    api.map().scrollToBoundingBox(area);

                }
            }
        });
        result.setAccelerator(KeyStroke.getKeyStroke("ctrl B"));
        return result;
    }

    private Action getCreateBookmarkAction() {
        return new AbstractAction("Add Bookmark...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Copies the trigger coordinate before the modal name dialog opens.
                CoordinateImpl coordinatePressed = new CoordinateImpl(api.getMapPanel().getPopupMenuTriggerCoordinate());
                String bookmarkName = JOptionPane.showInputDialog(
                        api.ui().getTopLevelWindow(), "Enter a name for the bookmark");

                // Only cancel stops here; an empty name is saved as a bookmark whose description
                // is "".
                if (bookmarkName == null)
                    return;

                addBookmark(bookmarkName, coordinatePressed);
            }
        };
    }

    private void addBookmark(String bookmarkName, CoordinateImpl coordinate) {
        // Reads, modifies and writes back the whole list. Names are not checked, so adding "Home"
        // twice keeps both entries.
        List<LocationBookmark> existingBookmarks = readBookmarks();
        existingBookmarks.add(new LocationBookmark(bookmarkName, coordinate));
        saveBookmarks(existingBookmarks);
    }

    private void saveBookmarks(List<LocationBookmark> bookmarks) {
        String gsonString = new Gson().toJson(bookmarks);
        api.getUserPreferencesService().getPreferences().put(BOOKMARKS_KEY, gsonString);
    }

    private List<LocationBookmark> readBookmarks() {
        // A missing key yields a fresh empty list, which addBookmark then appends to.
        String savedData = api.getUserPreferencesService().getPreferences().get(BOOKMARKS_KEY, null);
        if (savedData == null)
            return new ArrayList<LocationBookmark>();

        Type listType = new TypeToken<ArrayList<LocationBookmark>>(){}.getType();
        List<LocationBookmark> result = new Gson().fromJson(savedData, listType);
        // Sorts by description in case-sensitive String order, so "Zoo" comes before "apple".
        Collections.sort(result);
        return result;
    }

    /**
     * Gson serializes this type through its two fields, so renaming a field would make bookmarks
     * already saved read back without that value.
     */
    private static class LocationBookmark implements Comparable<LocationBookmark>{
        String description;
        CoordinateImpl coordinate;

        private LocationBookmark(String description, CoordinateImpl coordinate) {
            this.description = description;
            this.coordinate = coordinate;
        }

        @Override
        public String toString() {
            return description;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LocationBookmark that = (LocationBookmark) o;
            return description.equals(that.description);
        }

        @Override
        public int hashCode() {
            return Objects.hash(description);
        }

        @Override
        public int compareTo(LocationBookmark o) {
            return description.compareTo(o.description);
        }
    }
}
