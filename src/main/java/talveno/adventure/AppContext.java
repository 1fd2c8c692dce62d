/*
 * Carries the startup objects from AdventureBootstrap to the API constructor, which copies each
 * field once. The fields are package-private, and any left unset stay null.
 */
package talveno.adventure;

import talveno.adventure.api.EventService;
import talveno.adventure.api.MapService;
import talveno.adventure.api.StorageService;
import talveno.adventure.api.UserInterfaceService;
import talveno.adventure.elevation.ElevationsProvider;
import talveno.adventure.persistence.AdventureState;

public class AppContext
{
    EventService eventService;
    StorageService storageService;
    MapService mapService;
    AdventureState adventureState;
    Main main;
    UserPreferencesService userPreferencesService;
    ElevationsProvider elevationsProvider;
    CoordinateListService coordinateListService;
    UserInterfaceService userInterfaceService;
    String[] args;
}
