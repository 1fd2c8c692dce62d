package talveno.adventure;

import java.util.List;

import talveno.adventure.plugins.AddNewRoutePlugin;
import talveno.adventure.plugins.BookmarkPlugin;
import talveno.adventure.plugins.DistanceMeasurerPlugin;
import talveno.adventure.plugins.DistanceScalePlugin;
import talveno.adventure.plugins.ElevationLimitPlugin;
import talveno.adventure.plugins.ElvisElevationsPlugin;
import talveno.adventure.plugins.ExitApplicationPlugin;
import talveno.adventure.plugins.FrameTitlePlugin;
import talveno.adventure.plugins.FreightTrainAlarmPlugin;
import talveno.adventure.plugins.GPXPlugin;
import talveno.adventure.plugins.GotoCoordinatePlugin;
import talveno.adventure.plugins.ItineraryPlugin;
import talveno.adventure.plugins.LoadAndSavePlugin;
import talveno.adventure.plugins.MapEnhancementPlugin;
import talveno.adventure.plugins.OpenStreetMapWebsitePlugin;
import talveno.adventure.plugins.PointOfInterestSearchPlugin;
import talveno.adventure.plugins.PointsOfInterestBrowserPlugin;
import talveno.adventure.plugins.RandomWalksPlugin;
import talveno.adventure.plugins.RouteActionsPlugin;
import talveno.adventure.plugins.RouteCompositionPlugin;
import talveno.adventure.plugins.SearchPlugin;
import talveno.adventure.plugins.TerrainGraphPlugin;
import talveno.adventure.plugins.TileRefreshPlugin;
import talveno.adventure.plugins.UndoMenuPlugin;

/**
 * Registers every plugin with the API. The list order is the order of the menu items, tabs, map
 * actions and map painters the plugins add, so "Exit" comes last in File and the distance scale
 * is painted over the other painters.
 */
public class Plugins {

    public void registerPlugins(API api) {
        for (AdventurePlugin plugin : createPlugins()) {
            // One failing plugin is reported and the others still register.
            try {
                plugin.registerPlugin(api);
            } catch (RuntimeException e) {
                api.notifyError(e);
            }
        }
    }

    List<AdventurePlugin> createPlugins() {
        return List.of(
                new LoadAndSavePlugin(),
                new GPXPlugin(),
                new ExitApplicationPlugin(),
                new UndoMenuPlugin(),
                new TileRefreshPlugin(),
                new MapEnhancementPlugin(),
                new RouteCompositionPlugin(),
                new AddNewRoutePlugin(),
                new RouteActionsPlugin(),
                new ItineraryPlugin(),
                new SearchPlugin(),
                new BookmarkPlugin(),
                new GotoCoordinatePlugin(),
                new OpenStreetMapWebsitePlugin(),
                new DistanceMeasurerPlugin(),
                new PointsOfInterestBrowserPlugin(),
                new PointOfInterestSearchPlugin(),
                new ElevationLimitPlugin(),
                new RandomWalksPlugin(),
                new RectangularSelection(),
                new ElvisElevationsPlugin(),
                new TerrainGraphPlugin(),
                new FreightTrainAlarmPlugin(),
                new DistanceScalePlugin(),
                new FrameTitlePlugin());
    }
}
