/*
 * Builds the application at startup. Services are created in dependency order, the ones that react
 * to events are registered with the event service, and each object the API needs is stored in an
 * AppContext from which the API is built. The adventure source is given a new Adventure using the
 * most recent mobility type before the map panel and main window are created. A CodeTimer records
 * a labelled time after each stage.
 */
package talveno.adventure;

import javax.swing.JPopupMenu;

import talveno.CodeTimer;
import talveno.adventure.api.EventService;
import talveno.adventure.api.MapService;
import talveno.adventure.api.StorageService;
import talveno.adventure.api.UserInterfaceService;
import talveno.adventure.client.AdventureMapPanel;
import talveno.adventure.client.SaveFolderTracker;
import talveno.adventure.elevation.ElevationsProvider;
import talveno.adventure.persistence.AdventureState;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.NavigationLocation;

public class AdventureBootstrap
{
    /**
     * Order matters here. Storage needs preferences, and the elevations provider needs storage,
     * events and the adventure source. Main needs the map service and the precise elevation
     * service, and AdventureState needs several of the services built before it.
     */
    public API create(String[] args)
    {
        //-------------------------
        // get user settings
        //-------------------------
        var appContext = new AppContext();

        CodeTimer codeTimer = new CodeTimer("Startup");
        GuiUtils.setLookAndFeel();

        // Use heavyweight popup menus
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        EventService eventService = new EventService();

        // Store the command line arguments
        appContext.args = args.clone();

        UserPreferencesService userPreferencesService = new UserPreferencesService();
        appContext.userPreferencesService = userPreferencesService;

        StorageService storageService = new StorageService(userPreferencesService);

        codeTimer.addTime("StorageService");

        System.out.println("Application Data Directory = " + storageService.getApplicationDataDirectory());

        // The same tracker is registered for events here and later handed to AdventureState.
        SaveFolderTracker adventureSaveFolderTracker = new SaveFolderTracker(userPreferencesService);
        eventService.registerEventListener(adventureSaveFolderTracker);

        AdventureSource adventureSource = new AdventureSource(eventService.getEventBus());

        codeTimer.addTime("AdventureSource");

        ElevationsProvider elevationsProvider = new ElevationsProvider(storageService, eventService, adventureSource);
        appContext.elevationsProvider = elevationsProvider;
        codeTimer.addTime("ElevationsProvider");

        //-----------------------
        // Create Adventure
        //-----------------------
        adventureSource.setAdventure(new Adventure(userPreferencesService.getMostRecentMobilityType()));
        codeTimer.addTime("SetAdventure");


        NavigationLocation location = userPreferencesService.getLastLocation();
        // With no saved location, the whole-world view is used and stored in preferences, so the
        // next start finds one.
        if(location==null)
        {
            location = CommonLocations.WHOLE_WORLD;
            userPreferencesService.setLastLocation(location);
        }

        codeTimer.addTime("NavigationLocation");

        // The map opens at that location and is given the tile cache's root directory.
        MapPanel mapPanel = new MapPanel(location,
                storageService.getFileOsmTileCache().getRootDirectory()); //Create the map

        // The adventure layer wraps the map panel and, like the tracker, is registered for events.
        AdventureMapPanel layeredMapPanel = new AdventureMapPanel(mapPanel, adventureSource, userPreferencesService); //Create the adventure specific layer
        eventService.registerEventListener(layeredMapPanel);

        MapService mapService = new MapService(mapPanel, layeredMapPanel);

        codeTimer.addTime("MapPanel");

        Main main = new Main(eventService, mapService, adventureSource, userPreferencesService, elevationsProvider.getElevationServicePrecise());

        UserInterfaceService userInterfaceService = new UserInterfaceService(main);

        codeTimer.addTime("Main");

        var adventureState = new AdventureState(adventureSource, eventService,
                mapService, userInterfaceService, storageService.getFileOsmTileCache(),
                elevationsProvider.getElevationServicePrecise(), adventureSaveFolderTracker);
        eventService.registerEventListener(adventureState);

        appContext.coordinateListService = new CoordinateListService(eventService, mapService,
                userPreferencesService, elevationsProvider, adventureState, userInterfaceService);

        codeTimer.addTime("Coordinate Loader plugin");

        codeTimer.addTime("Main visible");

        // These are set last but before the API is built, because its constructor copies every
        // field at once.
        appContext.eventService = eventService;
        appContext.main = main;
        appContext.userInterfaceService = userInterfaceService;
        appContext.adventureState = adventureState;
        appContext.mapService = mapService;
        appContext.storageService = storageService;

        return new API(appContext);
    }

    /**
     * Entry point: the API is built, then start registers plugins and shows the window.
     */
    public static void main(String[] args)
    {
        AdventureBootstrap adventureBootstrap = new AdventureBootstrap();
        API api = adventureBootstrap.create(args);
        api.start();
    }
}
