package talveno.adventure;

import java.util.Collection;
import java.util.List;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.elevation.ElevationService;

/**
 * Routes and waypoints as a GPX 1.1 document: one waypoint per coordinate, one track per route
 * with a walk.
 */
public class GPXWalk {

    private static final String GPX_NAMESPACE = "http://www.topografix.com/GPX/1/1";

    private final Document document;

    private GPXWalk(Document document) {
        this.document = document;
    }

    public static GPXWalk getGPXWalk(Route route, Collection<CoordinateListService.DisplayedCoordinate> waypoints,
                                     ElevationService elevationService) {
        return getGPXWalk(List.of(route), waypoints, elevationService);
    }

    public static GPXWalk getGPXWalk(List<Route> routes, Collection<CoordinateListService.DisplayedCoordinate> waypoints,
                                     ElevationService elevationService) {
        Element root = new Element("gpx", GPX_NAMESPACE);
        root.addAttribute(new Attribute("version", "1.1"));
        root.addAttribute(new Attribute("creator", "Adventure Planner"));
        for (CoordinateListService.DisplayedCoordinate waypoint : waypoints) {
            Location location = waypoint.asLocation();
            Element waypointElement = getPointElement("wpt", location, elevationService);
            waypointElement.appendChild(getTextElement("name", location.getTagString("name")));
            root.appendChild(waypointElement);
        }
        for (Route route : routes) {
            if (route.getWalkCompiler().getWalk() == null) continue;
            Element track = new Element("trk", GPX_NAMESPACE);
            track.appendChild(getTextElement("name", route.getName()));
            Element segment = new Element("trkseg", GPX_NAMESPACE);
            track.appendChild(segment);
            Location last = null;
            for (Street street : route.getWalkCompiler().getWalk().getEdgeList()) {
                for (Location location : street.getAllLocations()) {
                    if (location == last) continue;
                    segment.appendChild(getPointElement("trkpt", location, elevationService));
                    last = location;
                }
            }
            root.appendChild(track);
        }
        return new GPXWalk(new Document(root));
    }

    private static Element getPointElement(String name, Location location, ElevationService elevationService) {
        Element result = new Element(name, GPX_NAMESPACE);
        result.addAttribute(new Attribute("lat", Double.toString(location.getLatitude())));
        result.addAttribute(new Attribute("lon", Double.toString(location.getLongitude())));
        int elevation = location.getElevation() >= 0 ? location.getElevation() : elevationService.getElevation(location);
        if (elevation >= 0) {
            result.appendChild(getTextElement("ele", Integer.toString(elevation)));
        }
        return result;
    }

    private static Element getTextElement(String name, String text) {
        Element result = new Element(name, GPX_NAMESPACE);
        result.appendChild(text);
        return result;
    }

    /**
     * The GPX document's text.
     */
    @Override
    public String toString() {
        return document.toXML();
    }
}
