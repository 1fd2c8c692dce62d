package talveno.adventure;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jgrapht.Graph;
import org.jgrapht.graph.DirectedWeightedPseudograph;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.mapfetch.OSMXMLParser;
import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * Represents a user's adventure with its routes and map data.
 * A {@code StreetMap} object holds the loaded map data and the routes are displayed as an {@code Walk} object in the Route class.
 */
public class Adventure
{
    private StreetMap streetMap;
    private List<Route> routes;

    private int currentDownloadZoom;

    // User settings for a route's calculation
    private MobilityType mobilityType;
    private AlgorithmType algorithm;
    private boolean includeWaterways;

    /**
     * Transient fields are left out of serialization. The loading constructor rebuilds the
     * listeners through init() and takes the points of interest as a parameter, and setRoutes
     * restores the colour position.
     */
    private transient int nextRouteColour;
    private transient PointsOfInterest pointsOfInterest;
    private transient File saveFile;
    private transient List<AdventureChangeListener> adventureChangeListeners;
    private transient WalkCompiler.WalkChangeListener walkChangeListener;
    private transient OSMXMLParser osmXmlParser;

    /**
     * Routes take colours from this list in order, wrapping back to the start after the fifteenth.
     */
    private static final List<Color> ROUTE_COLOURS = Arrays.asList(new Color(68, 200, 229),
            new Color(31, 120, 180),
            new Color(51, 160, 44),
            new Color(255, 127, 0),
            new Color(106, 61, 154),
            new Color(177, 89, 40),
            new Color(251, 154, 153),
            new Color(253, 191, 111),
            new Color(202, 178, 214),
            new Color(255, 255, 153), Color.BLUE, Color.MAGENTA,
            Color.CYAN, Color.ORANGE, Color.GREEN);

    /**
     * Constructor for the loaded Adventure object.
     */
    public Adventure(StreetMap streetMap, MobilityType mobilityType,
                     AlgorithmType algorithmType, boolean includeWaterways, PointsOfInterest pointsOfInterest,
                     int currentDownloadZoom)
    {
        // init() resets the algorithm to QUICKEST, so it must run before the given algorithm is
        // assigned below; moved later, it would overwrite the loaded setting.
        init();
        this.routes = new ArrayList<>();
        this.mobilityType = mobilityType;
        this.algorithm = algorithmType;
        this.includeWaterways = includeWaterways;
        this.streetMap = streetMap;
        this.pointsOfInterest = pointsOfInterest;
        this.currentDownloadZoom = currentDownloadZoom;
        // Edge weights are computed here from the loaded settings; the setters recompute them only
        // when a setting actually changes.
        streetMap.calculateEdgeWeights(mobilityType, algorithm, includeWaterways);
    }

    /**
     * Constructor for the Adventure class that takes only the mobility type as parameter.
     */
    public Adventure(MobilityType mobilityType)
    {
        this.routes = new ArrayList<>();
        this.mobilityType = mobilityType;
        this.pointsOfInterest = new PointsOfInterest();
        streetMap = new StreetMap(new DirectedWeightedPseudograph<>(Street.class),
                WalkMeasurements.getElevationServiceCoarse(), new ArrayList<>(), new ArrayList<>());
        // init() runs last here, so a new adventure starts with the QUICKEST algorithm, waterways
        // excluded and a download zoom of 0.
        init();
    }

    /**
     * Sets a list of routes in the Adventure.
     * Also adds the walk change listeners and retrieves the colours for the routes.
     */
    public void setRoutes(List<Route> routes)
    {
        // Copied so later changes to the caller's list do not alter this adventure.
        this.routes = new ArrayList<>(routes);
        if (!routes.isEmpty())
        {
            for (Route route : routes)
            {
                route.getWalkCompiler().addChangeListener(walkChangeListener);
            }
            // Resumes the colour cycle at the last route's colour. Example: if that colour is at
            // index 3, the index becomes 3 and the call below moves it to 4, so the next new route
            // gets a different colour.
            nextRouteColour = ROUTE_COLOURS.indexOf(routes.getLast().getColour());
        }
        // The returned colour is discarded; the call only advances the cycle by one, which also
        // happens when the list is empty.
        getNextColour();
    }

    private void init()
    {
        adventureChangeListeners = new ArrayList<>();
        walkChangeListener = getWalkChangeListener();
        algorithm = AlgorithmType.QUICKEST;
    }

    private WalkCompiler.WalkChangeListener getWalkChangeListener()
    {
        // Any edit to a route's walk is reported to adventure listeners as a general change.
        return () -> notifyChangeListeners();
    }

    /**
     * Sets a file for the save location of the current Adventure.
     */
    public void setSaveFile(File saveFile)
    {
        this.saveFile = saveFile;
    }

    /**
     * Retrieves the file location of the current saved Adventure.
     */
    public File getSaveFile()
    {
        return saveFile;
    }

    /**
     * Retrieves the list of routes in the Adventure.
     */
    public List<Route> getRoutes()
    {
        // Read-only view; routes change only through the methods here, which notify listeners.
        return Collections.unmodifiableList(routes);
    }

    /**
     * Retrieves the street data in the Adventure as a graph.
     */
    public Graph<Location, Street> getOsmGraph()
    {
        return streetMap == null ? null : streetMap.getGraph();
    }

    /**
     * Retrieves the points of interest in the Adventure.
     */
    public PointsOfInterest getPointsOfInterest()
    {
        return pointsOfInterest;
    }

    /**
     * Retrieves a list of tiles loaded in the Adventure.
     */
    public List<SlippyTileNumber> getTileList()
    {
        return streetMap == null ? new ArrayList<>() : streetMap.getTileList();
    }

    /**
     * Adds a new route to the Adventure.
     */
    public Route addNewRoute(String routeName)
    {
        if (routeName == null) throw new NullPointerException("routeName");
        WalkCompiler walkCompiler = new WalkCompiler(streetMap, this, WalkMeasurements.getElevationServicePrecise());
        return addNewRoute(walkCompiler, routeName);
    }

    private void notifyRouteAdded()
    {
        for (AdventureChangeListener listener: adventureChangeListeners)
        {
            listener.routeAdded();
        }
    }

    private void notifyRouteDeleted()
    {
        for (AdventureChangeListener listener: adventureChangeListeners)
        {
            listener.routeDeleted();
        }
    }

    private void notifyChangeListeners()
    {
        for (AdventureChangeListener listener: adventureChangeListeners)
        {
            listener.adventureChanged();
        }
    }

    private Color getNextColour()
    {
        Color result = ROUTE_COLOURS.get(nextRouteColour);
        nextRouteColour++;
        // Wraps around: after index 14 the next index is 0.
        nextRouteColour = nextRouteColour % ROUTE_COLOURS.size();

        return result;
    }

    /**
     * Removes the route selected in the Adventure.
     */
    public void removeRoute(Route route)
    {
        // Only the first equal entry is removed. Listeners hear the general change first, then the
        // deletion.
        routes.remove(route);
        notifyChangeListeners();
        notifyRouteDeleted();
    }

    /**
     * Makes a copy of a route in the Adventure.
     */
    public void addRouteCopy(Route route)
    {
        // The copy gets its own copy of the walk, is given the original's change history, and
        // takes the next colour from the cycle.
        WalkCompiler walkCompiler = new WalkCompiler(streetMap, this, WalkMeasurements.getElevationServicePrecise(),
                Walk.copyWalk(route.getWalkCompiler().getWalk()),
                route.getWalkCompiler().getChangeHistory());
        addNewRoute(walkCompiler, "Copy of " + route.getName());
    }

    /**
     * Retrieves the current download zoom value of the Adventure.
     */
    public int getCurrentDownloadZoom()
    {
        return currentDownloadZoom;
    }

    /**
     * Sets the download zoom value of the Adventure.
     */
    public void setCurrentDownloadZoom(int currentDownloadZoom)
    {
        this.currentDownloadZoom = currentDownloadZoom;
    }

    /**
     * Adds listeners for any changes in the adventure.
     */
    public void addAdventureChangeListener(AdventureChangeListener adventureChangeListener)
    {
        adventureChangeListeners.add(adventureChangeListener);
    }

    /**
     * Adds a reversed copy of a route to the Adventure.
     */
    public void addReverseRoute(Route route)
    {
        Walk walk = route.getWalkCompiler().getWalk().reverse();
        // The reversed route starts with an empty history, so it cannot be undone back through the
        // original's steps.
        WalkCompiler walkCompiler = new WalkCompiler(streetMap, this, WalkMeasurements.getElevationServicePrecise(), walk, new ChangeHistory(getOsmGraph()));
        addNewRoute(walkCompiler, "Reverse of " + route.getName());
    }

    /**
     * Retrieves the street data loaded in the Adventure.
     */
    public StreetMap getStreetMap()
    {
        return streetMap;
    }

    /**
     * Retrieves the mobility type set in the Adventure.
     */
    public MobilityType getMobilityType()
    {
        return mobilityType;
    }

    /**
     * Retrieves the algorithm type set in the Adventure.
     */
    public AlgorithmType getAlgorithm()
    {
        return algorithm;
    }

    /**
     * Sets the mobility type to a given type.
     * If the previous mobility type is different from the given type, the change will be reflected in Adventure.
     */
    public void setMobilityType(MobilityType mobilityType)
    {
        MobilityType oldMobilityType = this.mobilityType;
        this.mobilityType = mobilityType;
        // Weights are recomputed and listeners notified only when the type actually differs.
        if (oldMobilityType != mobilityType)
        {
            calculateMapWeights();
            notifyChangeListeners();
        }
    }

    /**
     * Retrieves the parser for the Adventure.
     */
    public OSMXMLParser getOsmXmlParser()
    {
        return osmXmlParser;
    }

    /**
     * Sets an OSMXMLParser object for the Adventure.
     */
    public void setOsmXmlParser(OSMXMLParser osmxmlParser)
    {
        this.osmXmlParser = osmxmlParser;
    }

    /**
     * Checks if the Adventure includes waterways as part of its streets.
     */
    public boolean isIncludeWaterways()
    {
        return includeWaterways;
    }

    /**
     * Sets whether or not the Adventure should include waterways as part of its streets.
     * Updates the map weights after changing the boolean expression.
     */
    public void setIncludeWaterways(boolean includeWaterways)
    {
        // Unlike setMobilityType, this method and setAlgorithmStrategy recompute weights without
        // notifying listeners.
        if (this.includeWaterways != includeWaterways)
        {
            this.includeWaterways = includeWaterways;
            calculateMapWeights();
        }
    }

    /**
     * Sets a different algorithm for the Adventure.
     * Updates the map weights after updating the algorithm type.
     */
    public void setAlgorithmStrategy(AlgorithmType algorithm)
    {
        if (this.algorithm != algorithm)
        {
            this.algorithm = algorithm;
            calculateMapWeights();
        }
    }

    /**
     * Calculates the weights of the loaded streets on the map using the selected algorithm.
     */
    private void calculateMapWeights()
    {
        // Recalculates against the current map using all three settings together.
        if (streetMap != null)
        {
            streetMap.calculateEdgeWeights(mobilityType, algorithm, includeWaterways);
        }
    }

    /**
     * Adds a new route to the Adventure.
     * An exception is thrown when the route name is null.
     */
    public Route addNewRoute(WalkCompiler walkCompiler, String name)
    {
        if (name == null) throw new NullPointerException("name");
        // The colour is taken as the route is added, so every add, copy or reverse advances the
        // cycle.
        Route route = new Route(name, walkCompiler, getNextColour());
        routes.add(route);
        // Listening on the walk compiler makes later edits to this route notify adventure
        // listeners.
        route.getWalkCompiler().addChangeListener(walkChangeListener);
        // The general change is announced before the route-added event.
        notifyChangeListeners();
        notifyRouteAdded();
        return route;
    }

    /**
     * Move a route up in the list of routes in an Adventure.
     */
    public void moveRouteUp(Route route)
    {
        int index = routes.indexOf(route);
        // The first route stays put; otherwise it swaps places with the route above it.
        if (index == 0)
        {
            return;
        }
        int targetIndex = index - 1;
        Route targetRoute = routes.get(targetIndex);
        routes.set(targetIndex, route);
        routes.set(index, targetRoute);
        notifyChangeListeners();
    }

    /**
     * Move a route down in the list of routes in an Adventure.
     */
    public void moveRouteDown(Route route)
    {
        int index = routes.indexOf(route);
        // The last route stays put; otherwise it swaps places with the route below it.
        if (index >= routes.size() - 1)
        {
            return;
        }
        int targetIndex = index + 1;
        Route targetRoute = routes.get(targetIndex);
        routes.set(targetIndex, route);
        routes.set(index, targetRoute);
        notifyChangeListeners();
    }
}
