/*
 * Turns an in-memory adventure into one XML string using the XOM library. persistAdventure builds
 * the AdventurePlan root with mobility, algorithm, waterway and zoom attributes, then appends four
 * children in turn: the tile list, custom locations, custom streets and routes. Every street goes
 * through getStreetNode, whether it is custom, part of a walk or in a version of a route's change
 * history, so all of them share one layout. Every point likewise goes through getLocationNode.
 * Coordinates pass through one shared DecimalFormat, and callers such as AdventureState make a
 * fresh saver for each call.
 */
package talveno.adventure.persistence;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;

import talveno.adventure.Adventure;
import talveno.adventure.ChangeHistory;
import talveno.adventure.Route;
import talveno.adventure.WalkCompiler;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.slippymaps.SlippyTileNumber;

public class AdventureSaver {
    /**
     * Tag and attribute names of the saved XML; several are public so other classes can refer to
     * the same strings.
     */
    private static final String ADVENTURE_PLAN = "AdventurePlan";
    public static final String ROUTES = "Routes";
    private static final String ROUTE = "Route";
    public static final String WALK = "Walk";
    private static final String STREET = "Street";
    public static final String STREETS = "Streets";
    public static final String CUSTOM_LOCATIONS = "CustomLocations";
    public static final String CUSTOM_STREETS = "CustomStreets";
    public static final String STREET_NODES = "StreetNodes";
    public static final String LAST_DOWNLOAD_ZOOM = "LastDowloadZoom";
    public static final String TILE_LIST = "TileList";
    private static final String TILE = "Tile";
    public static final String MOBILITY_TYPE = "MobilityType";
    public static final String VERSION_HISTORY = "VersionHistory";
    private static final String NAME = "name";
    private static final String HIGHWAY = "highway";
    public static final String ALGORITHM_TYPE = "AlgorithmType";
    public static final String INCLUDE_WATERWAYS = "IncludeWaterways";
    public static String USE_PRECISE_ELEVATIONS = "PreciseElevations";
    /**
     * This keeps at most five decimal places and drops trailing zeros. For example, 51.5073509 is
     * written as "51.50735" and 2.0 as "2", with a dot whatever the default locale.
     */
    private static final DecimalFormat format = new DecimalFormat("####.#####", DecimalFormatSymbols.getInstance(Locale.ROOT));

    /**
     * Returns the whole adventure as an XML document string. Enum values are written by name() and
     * the zoom as a decimal integer, so a zoom of 13 becomes LastDowloadZoom="13". The children
     * follow in a fixed order: TileList, CustomLocations, CustomStreets, Routes.
     */
    public String persistAdventure(Adventure adventure) {
        Element root = new Element(ADVENTURE_PLAN);
        root.addAttribute(new Attribute(MOBILITY_TYPE, adventure.getMobilityType().name()));
        root.addAttribute(new Attribute(ALGORITHM_TYPE, adventure.getAlgorithm().name()));
        root.addAttribute(new Attribute(INCLUDE_WATERWAYS, Boolean.toString(adventure.isIncludeWaterways())));
        root.addAttribute(new Attribute(LAST_DOWNLOAD_ZOOM, Integer.toString(adventure.getCurrentDownloadZoom())));
        root.appendChild(getTileListNode(adventure));
        root.appendChild(getCustomLocationsNode(adventure));
        root.appendChild(getCustomStreetsNode(adventure));
        root.appendChild(getRoutesNode(adventure));
        Document document = new Document(root);
        return document.toXML();
    }

    /**
     * Takes edges of the adventure's graph and writes only those whose street id is custom by
     * isCustomLocation; other streets are not written in this section.
     */
    private Node getCustomStreetsNode(Adventure adventure) {
        Element customStreetsNode = new Element(CUSTOM_STREETS);
        for (Street street : adventure.getOsmGraph().edgeSet()) {
            if (isCustomLocation(street.getId())) {
                customStreetsNode.appendChild(getStreetNode(street));
            }
        }
        return customStreetsNode;
    }

    /**
     * Each tile becomes a Tile element with x, y and zoom as integer attributes, in the order the
     * street map's tile list gives them.
     */
    private Node getTileListNode(Adventure adventure) {
        Element tileListNode = new Element(TILE_LIST);
        for (SlippyTileNumber tile : adventure.getStreetMap().getTileList()) {
            Element tileNode = new Element(TILE);
            tileNode.addAttribute(new Attribute("x", Integer.toString(tile.getX())));
            tileNode.addAttribute(new Attribute("y", Integer.toString(tile.getY())));
            tileNode.addAttribute(new Attribute("zoom", Integer.toString(tile.getZoom())));
            tileListNode.appendChild(tileNode);
        }
        return tileListNode;
    }

    /**
     * Collects points in two passes. The first writes every graph vertex with a custom id. The
     * second writes the endpoints of custom streets whose own ids are not custom, so a custom
     * street's ends are written even when they are ordinary map points. The first pass already
     * covers custom endpoints, which is why the second pass skips them.
     */
    private Node getCustomLocationsNode(Adventure adventure) {
        Element customLocationsNode = new Element(CUSTOM_LOCATIONS);
        for (Location location : adventure.getOsmGraph().vertexSet()) {
            if (isCustomLocation(location.getOpenStreetMapID())) {
                customLocationsNode.appendChild(getLocationNode(location));
            }
        }
        for (Street street : adventure.getOsmGraph().edgeSet()) {
            if (isCustomLocation(street.getId())) {
                if (!isCustomLocation(street.getStart().getOpenStreetMapID())) {
                    customLocationsNode.appendChild(getLocationNode(street.getStart()));
                }
                if (!isCustomLocation(street.getEnd().getOpenStreetMapID())) {
                    customLocationsNode.appendChild(getLocationNode(street.getEnd()));
                }
            }
        }
        return customLocationsNode;
    }

    /**
     * An id counts as custom when it starts with "C" or "-": "C7" and "-42" are custom, "1234" is
     * not. The same test is applied to both location ids and street ids.
     */
    public static boolean isCustomLocation(String openStreetMapID) {
        return openStreetMapID.startsWith("C") || openStreetMapID.startsWith("-");
    }

    /**
     * lat and lng go through formatLatLng, so at most five decimals are kept. Tags are written
     * only for custom locations with a non-null tag list; each tag is a two-element array whose
     * first entry becomes key and whose second becomes val.
     */
    private Node getLocationNode(Location location) {
        Element result = new Element("Location");
        result.addAttribute(new Attribute("id", location.getOpenStreetMapID()));
        result.addAttribute(new Attribute("lat", formatLatLng(location.getLatitude())));
        result.addAttribute(new Attribute("lng", formatLatLng(location.getLongitude())));
        if (isCustomLocation(location.getOpenStreetMapID()) && location.getTags() != null) {
            Element tagsElement = new Element("tags");
            for (String[] tag : location.getTags()) {
                Element tagElement = new Element("tag");
                tagElement.addAttribute(new Attribute("key", tag[0]));
                tagElement.addAttribute(new Attribute("val", tag[1]));
                tagsElement.appendChild(tagElement);
            }
            result.appendChild(tagsElement);
        }
        return result;
    }


    private Element getRoutesNode(Adventure adventure) {
        Element routesElement = new Element(ROUTES);
        for (Route route : adventure.getRoutes()) {
            routesElement.appendChild(getRouteNode(route));
        }
        return routesElement;
    }

    /**
     * The colour is stored as the single integer from getRGB. A route with no walk yet is written
     * with just name and colour. The Walk and its VersionHistory are appended together, so a saved
     * route never has one without the other.
     */
    private Element getRouteNode(Route route) {
        Element routeElement = new Element(ROUTE);
        routeElement.addAttribute(new Attribute(NAME, route.getName()));
        routeElement.addAttribute(new Attribute("colour", Integer.toString(route.getColour().getRGB())));
        if (route.getWalkCompiler().getWalk() != null) {
            routeElement.appendChild(getWalkNode(route.getWalkCompiler().getWalk()));
            routeElement.appendChild(getUndoInfoNode(route.getWalkCompiler()));
        }
        return routeElement;
    }

    /**
     * Writes the compiler's change-history versions in list order, one Version element each.
     */
    private Element getUndoInfoNode(WalkCompiler walkCompiler) {
        Element historyNode = new Element(VERSION_HISTORY);
        List<ChangeHistory.Version> versions = walkCompiler.getChangeHistory().getVersions();
        for (ChangeHistory.Version version : versions) {
            historyNode.appendChild(getVersionNode(version));
        }
        return historyNode;
    }

    /**
     * Each version keeps its description and its own full street list, using the same Street
     * layout as walks.
     */
    private Node getVersionNode(ChangeHistory.Version version) {
        Element versionNode = new Element("Version");
        versionNode.addAttribute(new Attribute("description", version.getDescription()));
        Element streetsNode = new Element(STREETS);
        versionNode.appendChild(streetsNode);

        for (Street street : version.getStreets()) {
            streetsNode.appendChild(getStreetNode(street));
        }
        return versionNode;
    }

    /**
     * The weight is written with Double.toString rather than the five-decimal format, so it keeps
     * full precision; the streets follow in the walk's edge order.
     */
    private Node getWalkNode(Walk walk) {
        Element walkNode = new Element(WALK);
        walkNode.addAttribute(new Attribute("weight", Double.toString(walk.getWeight())));
        for (Street street : walk.getEdgeList()) {
            walkNode.appendChild(getStreetNode(street));
        }

        return walkNode;
    }

    /**
     * Endpoints are stored only as ids in startId and endId. The street's points, as
     * getAllLocations returns them, go inside a StreetNodes child.
     */
    private Node getStreetNode(Street street) {
        Element result = new Element(STREET);
        result.addAttribute(new Attribute("id", street.getId()));
        result.addAttribute(new Attribute(NAME, street.getName()));
        result.addAttribute(new Attribute("startId", street.getStart().getOpenStreetMapID()));
        result.addAttribute(new Attribute("endId", street.getEnd().getOpenStreetMapID()));
        result.addAttribute(new Attribute(HIGHWAY, street.getHighwayTag()));
        result.appendChild(getStreetLocationsNode(street));
        return result;
    }

    private Element getStreetLocationsNode(Street street) {
        Element element = new Element(STREET_NODES);
        for (Location location : street.getAllLocations()) {
            element.appendChild(getLocationNode(location));
        }
        return element;
    }

    private String formatLatLng(double value) {
        return format.format(value);
    }
}
