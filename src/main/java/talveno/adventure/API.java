/*
 * Gives plugins access to the application's services. The constructor copies each reference out of
 * an AppContext, and the getters hand them back unchanged. start must run after construction: it
 * registers plugins against this instance and only then shows the main window. getAdventure and
 * getAdventureSource look up the adventure through the adventure state on every call, so they
 * follow whichever adventure is current rather than the one present at construction.
 */
package talveno.adventure;

import talveno.adventure.api.EventService;
import talveno.adventure.api.MapService;
import talveno.adventure.api.StorageService;
import talveno.adventure.api.UserInterfaceService;
import talveno.adventure.elevation.ElevationsProvider;
import talveno.adventure.persistence.AdventureState;
import talveno.osm.mappanel.MapPanel;

/**
 * API for use by plugins.
 * Only exposes some features.
 */
public class API
{
    private final ElevationsProvider elevationsProvider;
    private final UserPreferencesService userPreferencesService;
    private final CoordinateListService coordinateListService;
    private final AdventureState adventureState;
    private final Main main;
    private final UserInterfaceService userInterfaceService;
    private final String[] args;
    private final MapService mapService;
    private final StorageService storageService;
    private final EventService eventService;

    public void start()
    {
        // Plugins are registered before the window is made visible, so registration finishes
        // before the window first appears.
        Plugins plugins = new Plugins();
        plugins.registerPlugins(this);
        main.setVisible();
    }

    public enum MenuType
    {
        FILE,
        EDIT,
        VIEW
    }

    /**
     * Every field is read from the context here, so the context must be fully filled first.
     * Nothing is checked for null, and later changes to the context do not reach this object.
     */
    public API(AppContext appContext)
    {
        this.adventureState = appContext.adventureState;
        this.eventService = appContext.eventService;
        this.mapService = appContext.mapService;
        this.storageService = appContext.storageService;
        this.main = appContext.main;
        this.userInterfaceService = appContext.userInterfaceService;
        this.args = appContext.args;
        this.userPreferencesService = appContext.userPreferencesService;
        this.elevationsProvider = appContext.elevationsProvider;
        this.coordinateListService = appContext.coordinateListService;
    }



    public AdventureState getAdventureState()
    {
        return adventureState;
    }

    public Adventure getAdventure()
    {
        return adventureState.getAdventureSource().getAdventure();
    }

    public UserPreferencesService getUserPreferencesService()
    {
        return userPreferencesService;
    }

    public AdventureSource getAdventureSource()
    {
        return adventureState.getAdventureSource();
    }

    public StorageService storage()
    {
        return storageService;
    }

    public UserInterfaceService ui()
    {
        return userInterfaceService;
    }

    public ElevationsProvider elevations()
    {
        return elevationsProvider;
    }

    public MapPanel getMapPanel()
    {
        return mapService.getMapPanel();
    }

    public CoordinateListService coordinateList()
    {
        return coordinateListService;
    }

    public EventService events()
    {
        return eventService;
    }

    public void notifyError(Throwable e)
    {
        userInterfaceService.notifyError(e);
    }

    public MapService map()
    {
        return this.mapService;
    }

    /**
     * Matches by prefix and returns the whole argument, not just its value: for key "zoom" and
     * args {"-zoom=5"} the result is "-zoom=5", and "-zoomed" would match too. The first match
     * wins, and null means no argument matched.
     */
    public String getCommandLineParameterValue(String key)
    {
        for (String arg : this.args)
        {
            if (arg.startsWith("-"+key))
                return arg;
        }
        return null;
    }
}
