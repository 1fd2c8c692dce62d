/*
 * Parses the streets.osm resource into a street graph, wraps it in a StreetMap and Adventure with
 * a computed elevation function, and drives it as a user would. The static helpers are shared so
 * other tests can build the same adventure and route. setElevationServices must run before any
 * test because WalkMeasurements holds its elevation services statically. One test routes over two
 * clicks and checks distance, climb, itinerary, undo and the events posted on the bus. The other
 * checks that the mobility and waterway settings change the graph's edge weights.
 */
package talveno.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import org.jgrapht.Graph;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevation.ElevationsListener;
import talveno.osm.mapfetch.MapBuilder;
import talveno.osm.mapfetch.OSMXMLParser;

/**
 * An adventure over the block of streets in streets.osm, built the way AdventureLoader builds one.
 */
public class AdventureModelTest {

    /** Heights falling one metre per 0.001 degree southwards. */
    public static final ElevationService HEIGHTS = new ElevationService() {
        // A point at latitude -33.8 is at 200 m, and one at -33.8011 gives 198.9, which rounds to
        // 199 m.
        public int getElevation(Coordinate c) { return (int) Math.round(200 + (c.getLatitude() + 33.8) * 1000); }
        public int getElevation(Location location) { return getElevation((Coordinate) location); }
        // Downloads and listeners do nothing, since every height is computed on demand.
        public void queueAreaDownload(GeoRectangle bounds) { }
        public String getName() { return "Test heights"; }
        public void addElevationDownloadListener(ElevationsListener listener) { }
    };

    /**
     * Both services are static in WalkMeasurements, so setting them once makes every measurement
     * in these tests use HEIGHTS.
     */
    @BeforeAll
    public static void setElevationServices() {
        WalkMeasurements.setElevationServiceCoarse(HEIGHTS);
        WalkMeasurements.setElevationServicePrecise(HEIGHTS);
    }

    public static OSMXMLParser parseStreets() throws IOException {
        OSMXMLParser parser = new OSMXMLParser();
        // The resource is looked up next to this class, and the stream is closed once parsing
        // ends.
        try (InputStream stream = AdventureModelTest.class.getResourceAsStream("streets.osm")) {
            parser.addToGraph(stream);
        }
        return parser;
    }

    static Adventure createAdventure() throws IOException {
        OSMXMLParser parser = parseStreets();
        MapBuilder mapBuilder = new MapBuilder(parser);
        // MapBuilder completes the graph before StreetMap wraps it, and the ways it kept out of
        // the graph go to PointsOfInterest.
        StreetMap streetMap = new StreetMap(mapBuilder.createCompletedGraph(), HEIGHTS, parser.getAllLocations(), List.of());
        return new Adventure(streetMap, MobilityType.WALKING, AlgorithmType.QUICKEST, false,
                new PointsOfInterest(parser.getAllLocations(), streetMap, mapBuilder.getNonGraphWays()), 11);
    }

    /**
     * The ids of the walk's corners in order, e.g. "1,2,3".
     */
    public static String corners(Walk walk) {
        // For a start 1 and streets ending at 2 and 3, this gives "1" + ",2" + ",3", that is
        // "1,2,3".
        return walk.getStartVertex().getOpenStreetMapID() + walk.getEdgeList().stream()
                .map(street -> "," + street.getEnd().getOpenStreetMapID()).collect(Collectors.joining());
    }

    /**
     * Picks the first street near the first corner, then clicks near corner 6 and near corner 4.
     */
    public static Route walkAroundTheBlock(Adventure adventure) {
        // Order matters: the first street must be set before continueWalk, which extends the walk
        // from its current end towards each clicked point.
        Route route = adventure.addNewRoute("Block");
        WalkCompiler walkCompiler = route.getWalkCompiler();
        walkCompiler.setFirstStreet(adventure.getStreetMap().nearestStreet(new CoordinateImpl(-33.8, 151.0005),
                walkCompiler.getWaterwayFilter()));
        walkCompiler.continueWalk(new CoordinateImpl(-33.8011, 151.0041));
        walkCompiler.continueWalk(new CoordinateImpl(-33.8011, 150.9999));
        return route;
    }

    @Test
    void routeOverTwoClicksFollowsTheShortestStreetsAndUndoes() throws IOException {
        Adventure adventure = createAdventure();
        List<Object> events = new ArrayList<>();
        EventBus eventBus = new EventBus();
        // A subscriber for Object receives every event posted, and only its simple class name is
        // kept, so the sequence can be compared as strings.
        eventBus.register(new Object() {
            @Subscribe
            public void handle(Object event) {
                events.add(event.getClass().getSimpleName());
            }
        });
        AdventureSource adventureSource = new AdventureSource(eventBus);
        adventureSource.setAdventure(adventure);
        Route route = walkAroundTheBlock(adventure);
        WalkCompiler walkCompiler = route.getWalkCompiler();

        // The creek 2-5 would be shorter, but waterways are left out.
        assertEquals("1,2,3,6,5,4", corners(walkCompiler.getWalk()));
        // The distance is allowed two metres either way.
        assertEquals(851, route.getWalkMeasurements().getDistanceAlongGround(), 2);
        assertEquals(1, route.getWalkMeasurements().getTotalDescent());
        assertEquals(0, route.getWalkMeasurements().getTotalClimb());
        assertEquals(List.of("North Street", "Footway", "South Street"),
                route.getItinerary().stream().map(section -> section.getRouteSection().label).toList());
        assertEquals("Add streets", walkCompiler.getCurrentUndoDescription());
        assertEquals(185, walkCompiler.getProposedRoute(-33.8011, 151.0021, false, false).getDistanceInMetres(), 1);

        walkCompiler.undo();
        // Undo takes back only the second click's streets, leaving the walk ending at corner 6
        // with 481 m.
        assertEquals("1,2,3,6", corners(walkCompiler.getWalk()));
        assertEquals(481, route.getWalkMeasurements().getDistanceAlongGround(), 2);
        assertEquals(2, route.getItinerary().size());
        // Undoing the first walk would leave none, so it is not offered.
        assertNull(walkCompiler.getCurrentUndoDescription());
        // Route added, then first street, two clicks and undo.
        assertEquals(List.of("AdventureChangedEvent", "RouteAddedEvent", "AdventureChangedEvent", "AdventureChangedEvent",
                "AdventureChangedEvent", "AdventureChangedEvent"), events);
        // An adventure that is no longer current posts nothing.
        adventureSource.setAdventure(createAdventure());
        // The old adventure is no longer current, so removing its route must post nothing, and the
        // count stays at 6.
        adventure.removeRoute(route);
        assertEquals(6, events.size());
    }

    @Test
    void settingsChangeTheEdgeWeights() throws IOException {
        Adventure adventure = createAdventure();
        StreetMap streetMap = adventure.getStreetMap();
        Graph<Location, Street> graph = adventure.getOsmGraph();
        Street north = streetMap.nearestStreet(new CoordinateImpl(-33.8, 151.001));
        Street creek = streetMap.nearestStreet(new CoordinateImpl(-33.8005, 151.002));
        assertEquals("14", creek.getId());

        assertEquals(new StreetLengthCompiler(HEIGHTS).calculateWalkingWeight(north), graph.getEdgeWeight(north));
        // The weight Double.MAX_VALUE keeps the creek out of shortest paths while waterways are
        // excluded.
        assertEquals(Double.MAX_VALUE, graph.getEdgeWeight(creek));

        adventure.setMobilityType(MobilityType.CAR);
        assertEquals(WalkMeasurements.calculateDrivingTime(north), graph.getEdgeWeight(north));
        // For a 0.185 km street at 40 this gives 0.004625, and the tolerance of 0.001/40 allows
        // about one metre of length either way.
        assertEquals(0.185 / 40, graph.getEdgeWeight(north), 0.001 / 40);

        adventure.setIncludeWaterways(true);
        // Once waterways are included, the creek gets a finite weight, worked out with the car
        // mode that is current.
        assertTrue(graph.getEdgeWeight(creek) < Double.MAX_VALUE);
        assertEquals(WalkMeasurements.calculateDrivingTime(creek), graph.getEdgeWeight(creek));
    }
}
