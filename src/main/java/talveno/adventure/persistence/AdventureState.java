/*
 * Manages the lifetime of the current adventure for a Swing client: new, save, save-as, load,
 * extending the map by a tile, refreshing tiles and checking for unsaved changes. The current
 * adventure lives in the shared AdventureSource. Every path that replaces it then announces the
 * change through the EventService with SaveFileChangedEvent, NewAdventureEvent or
 * MapExtendedEvent. Loading and tile adding do their parsing in a SwingWorker behind a progress
 * glass pane. When a load reports missing tiles, those tiles are downloaded and the same XML
 * string is parsed again. Extra points of interest are kept in a multimap keyed by group name,
 * alongside those of the street map.
 */
package talveno.adventure.persistence;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.eventbus.Subscribe;
import com.google.common.io.Files;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import nu.xom.ParsingException;

import talveno.adventure.Adventure;
import talveno.adventure.AdventureSource;
import talveno.adventure.MobilityType;
import talveno.adventure.Route;
import talveno.adventure.api.EventService;
import talveno.adventure.api.MapService;
import talveno.adventure.api.UserInterfaceService;
import talveno.adventure.client.DownloadMapDataGlassPane;
import talveno.adventure.client.MapDataGetter;
import talveno.adventure.client.MissingTileGetter;
import talveno.adventure.client.SaveFolderTracker;
import talveno.adventure.events.ErrorEvent;
import talveno.adventure.events.MapExtendedEvent;
import talveno.adventure.events.NewAdventureEvent;
import talveno.adventure.events.SaveFileChangedEvent;
import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationService;
import talveno.osm.mapfetch.FileOSMTileCache;
import talveno.osm.slippymaps.SlippyTileNumber;

public class AdventureState {
    /**
     * Tiles older than this many days get their age message shown in red when they are added.
     */
    private static final int TILE_AGE_THRESHOLD_IN_DAYS = 180;
    /**
     * 24 * 3600 * 1000 = 86,400,000, which fits in an int.
     */
    private static final int ONE_DAY_MILLISECONDS = 24 * 3600 * 1000;
    private AdventureSource adventureSource;
    private FileOSMTileCache osmTileCache;
    private ElevationService elevationService;
    private MapService mapService;
    private EventService eventService;
    private SaveFolderTracker adventureSaveFolderTracker;
    private Multimap<String, Location> pointsOfInterest;
    private UnsavedDataTracker unsavedDataTracker;
    private UserInterfaceService userInterfaceService;

    /**
     * The unsaved-data tracker is registered for events here, so isAdventureModified reflects only
     * events posted after construction.
     */
    public AdventureState(AdventureSource adventureSource, EventService eventService, MapService mapService, UserInterfaceService userInterfaceService, FileOSMTileCache osmTileCache, ElevationService elevationService, SaveFolderTracker adventureSaveFolderTracker){
        this.eventService =eventService;
        this.mapService = mapService;
        pointsOfInterest =HashMultimap.create();
        unsavedDataTracker = new UnsavedDataTracker();
        eventService.registerEventListener(unsavedDataTracker);
        this.adventureSource = adventureSource;
        this.osmTileCache = osmTileCache;
        this.elevationService = elevationService;
        this.adventureSaveFolderTracker = adventureSaveFolderTracker;
        this.userInterfaceService = userInterfaceService;
    }

    public void saveAdventureAs(Adventure adventure, Component frame) throws Exception {
        File saveFile = adventureSaveFolderTracker.chooseSaveFile(frame);
        if (saveFile != null) {
            saveAdventure(adventure, saveFile);
        }
    }

    /**
     * The UTF-8 file is written before the adventure's save file is set and the event is posted.
     * If writing throws, the adventure keeps its old save file and no event goes out.
     */
    public void saveAdventure(Adventure adventure, File saveFile) throws Exception {
        String xml = new AdventureSaver().persistAdventure(adventure);
        Files.asCharSink(saveFile, StandardCharsets.UTF_8).write(xml);
        adventure.setSaveFile(saveFile);
        sendAdventureSaveFileChangedMessage(saveFile);
    }


    /**
     * The null save-file event goes out before the new-adventure event, so listeners see the old
     * file cleared first.
     */
    public void startNewAdventure(MobilityType mobilityType) {
        Adventure adventure = new Adventure(mobilityType);
        adventureSource.setAdventure(adventure);
        sendAdventureSaveFileChangedMessage(null);
        sendNewAdventureMessage(adventure);
    }


    /**
     * The file is read on the calling thread, so a read failure throws from here before any glass
     * pane is shown; only parsing runs in the worker. Progress is a percentage: tile 3 of 12 gives
     * 25.0.
     */
    public void loadAdventure(JFrame parentWindow, File file, ErrorHandler onError) throws Exception {
        String xmlString = Files.asCharSource(file, StandardCharsets.UTF_8).read();
        AdventureLoader adventureLoader = new AdventureLoader(osmTileCache);
        DownloadMapDataGlassPane glassPane = new DownloadMapDataGlassPane("<HTML><CENTER>Loading Adventure<BR>Please wait...</CENTER></HTML>",null);
        adventureLoader.setAdventureLoadingProgressListener(new AdventureLoader.AdventureLoadingProgressListener() {
            public void tileLoaded(int tile, int totalTiles) {
                glassPane.setProgress(100.0 * tile / totalTiles);
            }
        });
        parentWindow.setGlassPane(glassPane);
        glassPane.setVisible(true);
        SwingWorker<Void, Void> worker = getLoadAdventureSwingWorker(parentWindow, file, onError, xmlString, adventureLoader, glassPane);
        worker.execute();
    }

    private SwingWorker<Void, Void> getLoadAdventureSwingWorker(JFrame parentWindow, File file, ErrorHandler onError, String xmlString, AdventureLoader adventureLoader, DownloadMapDataGlassPane glassPane) {
        return new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                // Runs on the worker thread, so the adventure is replaced and its events are
                // posted from there, not from the Swing event thread.
                Adventure adventure = adventureLoader.fromXML(xmlString);
                adventureSource.setAdventure(adventure);
                adventureLoaded(file);
                return null;
            }

            @Override
            protected void done() {
                glassPane.setVisible(false);
                // get() rethrows a failure from doInBackground wrapped in ExecutionException. A
                // MissingTilesException cause starts a download of just those tiles with
                // refreshing off. The same XML is then parsed again, and only after that does
                // adventureLoaded run. Any other cause goes to the caller's onError.
                try {
                    get();
                } catch (ExecutionException e) {
                    if (e.getCause() instanceof AdventureLoader.MissingTilesException) {
                        Runnable onSuccess = () -> {
                            adventureLoaded(file);
                        };
                        AdventureLoader.MissingTilesException missingTilesException = (AdventureLoader.MissingTilesException) e.getCause();
                        downloadOSMTilesInBackground(parentWindow, missingTilesException.getMissingTiles(), xmlString, false, onSuccess, getStandardErrorHandler());
                    } else {
                        onError.handleError(e.getCause());
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Downloads the listed tiles into the cache, with refreshTiles passed through to the getter.
     * It then rebuilds the adventure from the given XML with a fresh loader and runs onSuccess. If
     * the user cancelled, nothing is replaced. If parsing fails or tiles are still missing, the
     * trace is printed and onSuccess does not run.
     */
    private void downloadOSMTilesInBackground(JFrame parentWindow, List<SlippyTileNumber> missingTiles, String xmlString, boolean refreshTiles, Runnable onSuccess, ErrorHandler onError) {
        MissingTileGetter missingTileGetter = new MissingTileGetter(osmTileCache, elevationService, refreshTiles);
        Runnable runAfterMissingTilesDownloaded =()->{
            if (missingTileGetter.isCancelled()) {
                return;
            }
            AdventureLoader adventureLoader = new AdventureLoader(osmTileCache);
            try {
                Adventure adventure = adventureLoader.fromXML(xmlString);
                adventureSource.setAdventure(adventure);
                onSuccess.run();
            } catch (ParsingException | AdventureLoader.MissingTilesException e1) {
                e1.printStackTrace();
            }
        };
        missingTileGetter.downloadMissingTiles(missingTiles, parentWindow, runAfterMissingTilesDownloaded, onError);
    }

    /**
     * A null file leaves the adventure's save file as it was, but the save-file event is still
     * posted, carrying null.
     */
    private void adventureLoaded(File file) {
        Adventure adventure = adventureSource.getAdventure();
        if (file != null) {
            adventure.setSaveFile(file);
        }
        sendAdventureSaveFileChangedMessage(file);
        sendNewAdventureMessage(adventure);
    }

    /**
     * Downloads the OSM data around the coordinate, then merges that tile into the current
     * adventure in a worker. The runnable runs after the download. It does nothing if the download
     * was cancelled and calls onError if it did not complete.
     */
    public void addNewTile(JFrame parentWindow, Coordinate coordinate, Runnable onSuccess, Runnable onError) {
        MapDataGetter mapDataGetter = new MapDataGetter(adventureSource, osmTileCache, elevationService);
        Runnable runAfterNewTileDownloaded = () -> {
            if (mapDataGetter.isCancelled()) {
                return;
            }
            parentWindow.getGlassPane().setVisible(false);
            if (!mapDataGetter.downloadCompleted()) {
                onError.run();
                return;
            }
            TileAdder tileAdder = new TileAdder(osmTileCache);
            DownloadMapDataGlassPane glassPane = new DownloadMapDataGlassPane("<HTML><CENTER>Adding to map<BR>Please wait...</CENTER></HTML>",null);
            File file = osmTileCache.getFile(mapDataGetter.getDownloadedTile());
            // Age in whole days from the cached file's modification time, truncated by integer
            // division. A file 200.7 days old gives 200, which is over 180 and turns the message
            // red.
            int ageInDays = (int) ((System.currentTimeMillis() - file.lastModified()) / ONE_DAY_MILLISECONDS);
            glassPane.setMessage("Data in this tile is " + ageInDays + " days old");
            if (ageInDays > TILE_AGE_THRESHOLD_IN_DAYS) {
                glassPane.setMessageColour(Color.RED);
            }

            tileAdder.setAdventureLoadingProgressListener(new AdventureLoader.AdventureLoadingProgressListener() {
                public void tileLoaded(int tile, int totalTiles) {
                    glassPane.setProgress(100.0 * tile / totalTiles);
                }
            });
            // The save file is read here because TileAdder rebuilds the adventure from XML that
            // does not hold it; the worker sets it back on the new adventure.
            File saveFile = adventureSource.getAdventure().getSaveFile();
            parentWindow.setGlassPane(glassPane);
            glassPane.setVisible(true);
            SwingWorker<Void, Void> worker = getAddNewTileSwingWorker(tileAdder, glassPane, saveFile, mapDataGetter, onSuccess, onError);
            worker.execute();
        };
        mapDataGetter.downloadOSMData(coordinate, parentWindow, runAfterNewTileDownloaded, onError);
    }


    private SwingWorker<Void, Void> getAddNewTileSwingWorker(TileAdder adventureUpdater, DownloadMapDataGlassPane glassPane, File saveFile, MapDataGetter mapDataGetter, Runnable onSuccess, Runnable onError) {
        return new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                Adventure newAdventure = adventureUpdater.addMapSectionToAdventure(adventureSource.getAdventure(), mapDataGetter.getDownloadedTile());
                newAdventure.setSaveFile(saveFile);
                adventureSource.setAdventure(newAdventure);
                return null;
            }

            @Override
            protected void done() {
                glassPane.setVisible(false);
                // An exception from onSuccess is printed and does not stop MapExtendedEvent from
                // being posted. A failure whose cause is an IOException calls onError; any other
                // cause becomes a generic ErrorEvent.
                try {
                    get();
                    if (onSuccess != null) {
                        try {
                            onSuccess.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    eventService.postEvent(new MapExtendedEvent());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    if (e.getCause() instanceof IOException) {
                        onError.run();
                    } else {
                        eventService.postEvent(new ErrorEvent(new RuntimeException("An error occurred")));
                    }
                }
            }
        };
    }

    /**
     * Only tiles whose bounds intersect the box are fetched again, and if none do, nothing
     * happens. The adventure is saved to XML before the download, and that snapshot is parsed
     * again afterwards with tile refresh on. After that, MapExtendedEvent is posted rather than
     * the new-adventure events.
     */
    public void refreshTiles(GeoRectangle boundingBox) {
        List<SlippyTileNumber> tilesToRefresh = new ArrayList<>();
        for (SlippyTileNumber tile : adventureSource.getAdventure().getTileList()) {
            if (tile.getBounds().asGeoRectangle().intersects(boundingBox)) {
                tilesToRefresh.add(tile);
            }
        }
        if (tilesToRefresh.isEmpty()) {
            return;
        }
        String adventureXML = new AdventureSaver().persistAdventure(adventureSource.getAdventure());
        Runnable runAfterDownloadingTiles = ()-> eventService.postEvent(new MapExtendedEvent());
        downloadOSMTilesInBackground(userInterfaceService.getTopLevelWindow(), tilesToRefresh,  adventureXML, true, runAfterDownloadingTiles, getStandardErrorHandler());
    }

    /**
     * The street map's nearest point sets the first best distance. Each extra point then replaces
     * it only when strictly closer, so a tie keeps the earlier one. With no adventure and no extra
     * points, the result is null.
     */
    public Location nearestPointOfInterest(Coordinate coordinate) {

        Location result = null;
        double closestDistance = Double.MAX_VALUE;
        if (adventureSource.getAdventure()  != null) {
            result = adventureSource.getAdventure().getStreetMap().nearestPointOfInterest(coordinate);
            if (result != null) {
                closestDistance = result.distance(coordinate);
            }
        }

        for (Location location : pointsOfInterest.values()) {
            if (location.distance(coordinate) < closestDistance) {
                closestDistance = location.distance(coordinate);
                result = location;
            }
        }
        return result;
    }

    /**
     * The dialog offers OK and Cancel. OK returns 0, the same value as YES_OPTION, so only OK
     * gives true, while Cancel or closing the dialog gives false. Without unsaved changes no
     * dialog is shown.
     */
    public boolean checkOKToLoseChanges(String actionDescription) {
        if (isAdventureModified()) {
            int confirm = JOptionPane.showConfirmDialog(userInterfaceService.getTopLevelWindow(),
                    "You have unsaved changes. " + actionDescription + " will lose all changes. Are you sure?",
                    "Unsaved changes", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm != JOptionPane.YES_OPTION) {
                return false;
            }
        }
        return true;
    }

    /**
     * HashMultimap keeps no duplicate key-value pairs, so adding the same location twice under one
     * key stores it once.
     */
    public void addPointsOfInterest(String key, Collection<Location> pointsOfInterest) {
        this.pointsOfInterest.putAll(key, pointsOfInterest);
    }

    public void removePointsOfInterest(String key) {
        pointsOfInterest.removeAll(key);
    }

    /**
     * Drops one point of the group that lies at the coordinate, as for a deleted row of a list.
     */
    public void removePointOfInterest(String key, Coordinate coordinate) {
        // Coordinates are matched with exact double equality. Only the first match found is
        // removed, and no match leaves the group unchanged.
        pointsOfInterest.get(key).stream().filter(location -> location.getLatitude() == coordinate.getLatitude()
                && location.getLongitude() == coordinate.getLongitude()).findFirst().ifPresent(location -> pointsOfInterest.remove(key, location));
    }

    private void sendAdventureSaveFileChangedMessage(File file) {
        eventService.postEvent(new SaveFileChangedEvent(file));
    }


    private void sendNewAdventureMessage(Adventure adventure) {
        eventService.postEvent(new NewAdventureEvent(adventure));
    }

    /**
     * An unknown host or a refused connection is replaced by a readable message before being
     * posted as an ErrorEvent; any other throwable is posted as it is.
     */
    private ErrorHandler getStandardErrorHandler() {
        return e -> {
            Throwable throwable = e;
            if (e instanceof UnknownHostException || e instanceof ConnectException) {
                throwable = new RuntimeException("Map Data required for this Adventure could not be downloaded. Check if you have an internet connection.");

            }
            ErrorEvent errorEvent = new ErrorEvent(throwable);
            eventService.postEvent(errorEvent);
        };
    }

    /**
     * Runs on each NewAdventureEvent delivered to this object and scrolls the map to the first
     * route when the current adventure has any routes.
     */
    @Subscribe
    public void handleNewAdventure(NewAdventureEvent event) {
        if (!adventureSource.getAdventure().getRoutes().isEmpty()) {
            mapService.scrollToRoute(adventureSource.getAdventure().getRoutes().getFirst());
        }
    }

    public boolean isAdventureModified() {
        return unsavedDataTracker.isAdventureModified();
    }

    public AdventureSource getAdventureSource() {
        return adventureSource;
    }

    /**
     * Callback for failures from background work; having a single method lets it be written as a
     * lambda.
     */
    public interface ErrorHandler {
        void handleError(Throwable throwable);
    }
}
