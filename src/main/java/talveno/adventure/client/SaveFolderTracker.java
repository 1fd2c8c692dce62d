/*
 * Lets the user pick adventure files through a file chooser filtered to the .adv extension and
 * remembers where the user saves. chooseSaveFile opens in the remembered save folder, adds the
 * extension when it is missing and asks before overwriting. handleSaveFileChanged, called from the
 * event bus, stores the saved file's folder and adds the file to the recent list in user
 * preferences.
 */
package talveno.adventure.client;

import com.google.common.eventbus.Subscribe;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import talveno.adventure.GuiUtils;
import talveno.adventure.UserPreferencesService;
import talveno.adventure.events.SaveFileChangedEvent;

public class SaveFolderTracker {
    private static final String ADVENTURE_FILE_EXTENSION = ".adv";
    private UserPreferencesService userPreferencesService;

    public SaveFolderTracker(UserPreferencesService userPreferencesService) {
        this.userPreferencesService = userPreferencesService;
    }

    /**
     * Returns null when the dialog is cancelled or the user declines to overwrite.
     */
    public File chooseSaveFile(Component parentWindow) {
        File saveFolder = userPreferencesService.getSaveFolder();
        File saveFile = chooseAdventureFile(parentWindow, saveFolder, "Save");
        if (saveFile == null) return null;
        // The extension is added before the existence check, so the prompt concerns the file that
        // will actually be written.
        saveFile = enforceFileExtension(saveFile, ADVENTURE_FILE_EXTENSION);
        if (saveFile.exists()) {
            int confirm = JOptionPane.showConfirmDialog(parentWindow, "File already exists. Overwrite?", "Save as...",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm != JOptionPane.OK_OPTION) {
                saveFile = null;
            }
        }
        return saveFile;
    }

    public static File chooseAdventureFile(Component parentWindow, File saveFolder, String buttonText) {
        JFileChooser chooser = GuiUtils.createFileChooser(saveFolder);
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories stay visible so the user can navigate; lowercasing the name makes
                // the extension match case-insensitive.
                return f.isDirectory() || f.getName().toLowerCase().endsWith(ADVENTURE_FILE_EXTENSION);
            }

            @Override
            public String getDescription() {
                return "Adventure Plan files (*" + ADVENTURE_FILE_EXTENSION + ")";
            }

        };
        chooser.addChoosableFileFilter(fileFilter);
        // Adding the filter only lists it; setFileFilter makes it the active one.
        chooser.setFileFilter(fileFilter);
        int dialogResult = chooser.showDialog(parentWindow, buttonText);
        File result = null;
        if (dialogResult == JFileChooser.APPROVE_OPTION) {
            result = chooser.getSelectedFile();
        }
        return result;
    }

    private File enforceFileExtension(File file, String extension) {
        File result = file;
        // For example, "trip" becomes "trip.adv", and "trip.adv" or "TRIP.ADV" is returned unchanged.
        if (!file.getName().toLowerCase().endsWith(extension)) {
            // For a bare name getParent is null, and the new File is then built from the name
            // alone.
            result = new File(file.getParent(), file.getName() + extension);
        }
        return result;
    }

    @Subscribe
    public void handleSaveFileChanged(SaveFileChangedEvent event) {
        // A null save file changes no preference.
        if (event.getSaveFile() != null) {
            userPreferencesService.setSaveFolder(event.getSaveFile().getParentFile());
            userPreferencesService.addRecentFile(event.getSaveFile());
        }
    }
}
