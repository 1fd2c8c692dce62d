/*
 * Tests the fetch-to-graph path for OpenStreetMap tiles. Each test downloads a tile's Overpass
 * XML, writes it into the file a FileOSMTileCache maps the tile to, and streams that cached copy
 * into one OSMXMLParser. MapBuilder then turns the parser's data into a JGraphT graph with
 * Location vertices and Street edges. The parser keeps what it has read, so a second tile and any
 * custom streets merge into the same data. The helpers reduce the graph to sorted "start-end" id
 * strings and look vertices up by OSM id, so the assertions can compare plain lists.
 */
package talveno.osm.mapfetch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jgrapht.Graph;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.StandIn;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * Tiles of the stand-in's made-up data near (-33.80, 151.00): Wattle Street (way 3001, nodes
 * 1001..1006) crosses both tiles; in the west tile Banksia Avenue joins it at 1002 and a footway
 * at 1003, in the east tile Ridge Road at 1004 and a driveway at 1005.
 */
class OSMDataTest {

    /**
     * Same row at zoom 15 and x one apart, so the two tiles touch along a north-south edge.
     */
    private static final SlippyTileNumber WEST_TILE = new SlippyTileNumber(30128, 19656, 15);
    private static final SlippyTileNumber EAST_TILE = new SlippyTileNumber(30129, 19656, 15);

    /**
     * JUnit supplies a fresh directory for each test, so every test starts with an empty cache and
     * hasTile is false at first.
     */
    @TempDir
    File cacheDirectory;

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIn.ensureRunning();
    }

    /**
     * Only the west tile is read, so the ways meeting Wattle Street at 1004 and 1005 are absent
     * and no split happens there.
     */
    @Test
    void downloadedTileIsCachedParsedAndSplitAtJunctions() throws IOException {
        var cache = new FileOSMTileCache(cacheDirectory);
        assertFalse(cache.hasTile(WEST_TILE));
        var parser = new OSMXMLParser();
        addTile(cache, parser, WEST_TILE);
        assertTrue(cache.hasTile(WEST_TILE));

        // Each piece appears once in each direction, so three pieces give six strings.
        var graph = new MapBuilder(parser).createCompletedGraph();
        assertEquals(List.of("1001-1002", "1002-1001", "1002-1003", "1003-1002", "1003-1006", "1006-1003"),
                pieces(graph, "3001"));
        // The last piece keeps its inner nodes 1004 and 1005 as locations, in way order, because
        // nothing joins the street there yet.
        var piece = graph.getEdge(vertex(graph, "1003"), vertex(graph, "1006"));
        assertEquals(List.of("1003", "1004", "1005", "1006"), ids(piece.getAllLocations()));
        assertEquals("Wattle Street", piece.getName());
        assertEquals("residential", piece.getHighwayTag());
        // The tagged node 2001 is not on any piece, so it is looked up among the parser's
        // locations rather than the graph's vertices.
        assertEquals("cafe", parser.getAllLocations().stream()
                .filter(location -> location.getOpenStreetMapID().equals("2001")).findFirst().orElseThrow()
                .getTagValue("amenity"));
    }

    @Test
    void secondTileMergesWithoutDuplicatingSharedNodes() throws IOException {
        var cache = new FileOSMTileCache(cacheDirectory);
        var parser = new OSMXMLParser();
        addTile(cache, parser, WEST_TILE);
        // This graph is built before the east tile is read; the later assertSame shows that the
        // second graph holds the very same Location object for 1006, not a copy made from the east
        // tile.
        var sharedNode = vertex(new MapBuilder(parser).createCompletedGraph(), "1006");
        addTile(cache, parser, EAST_TILE);

        var graph = new MapBuilder(parser).createCompletedGraph();
        assertEquals(List.of("1001-1002", "1002-1001", "1002-1003", "1003-1002", "1003-1004", "1004-1003",
                "1004-1005", "1005-1004", "1005-1006", "1006-1005"), pieces(graph, "3001"));
        assertSame(sharedNode, vertex(graph, "1006"));
        // A list and its set have equal sizes only when no id occurs twice.
        var locationIds = ids(parser.getAllLocations());
        assertEquals(locationIds.size(), new HashSet<>(locationIds).size());
        assertEquals(graph.vertexSet().size(), new HashSet<>(ids(graph.vertexSet())).size());
    }

    /**
     * The custom street ends at 1004 and at the new location C1, and it is registered before the
     * tile is parsed.
     */
    @Test
    void customStreetJoinsTheTileAtItsEnds() throws IOException {
        var cache = new FileOSMTileCache(cacheDirectory);
        var parser = new OSMXMLParser();
        var junction = new Location(-33.8010, 151.0085);
        junction.setID("1004");
        var campsite = new Location(-33.8000, 151.0090);
        campsite.setID("C1");
        var street = new CustomStreet();
        street.setId("C2");
        street.setStartId("1004");
        street.setEndId("C1");
        street.setName("Campsite Track");
        street.setHighway("track");
        street.setLocations(List.of(junction, campsite));
        parser.addCustomStreet(street);
        parser.addCustomLocations(Set.of(campsite));
        addTile(cache, parser, WEST_TILE);

        var graph = new MapBuilder(parser).createCompletedGraph();
        // Way 3001 now has a piece ending at 1004, so the custom street's end splits the way there
        // even though the east tile is not read.
        assertTrue(pieces(graph, "3001").contains("1003-1004"));
        var customStreet = graph.getEdge(vertex(graph, "1004"), vertex(graph, "C1"));
        assertEquals("Campsite Track", customStreet.getName());
        assertEquals("track", customStreet.getHighwayTag());
        // The hand-made junction object is the vertex that stands for 1004, not a Location parsed
        // from the tile.
        assertSame(junction, vertex(graph, "1004"));
    }

    @Test
    void refusedDownloadRaisesIOException() {
        // A box without numbers: the server answers HTTP 400.
        var noBox = new GeoRectangle(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
        // getXML reports the refusal as an IOException rather than returning the error text.
        assertThrows(IOException.class, () -> new OSMOverpassMapDownloader(5000).getXML(noBox));
    }

    /**
     * Downloads the tile's bounds, stores the XML where the cache keeps this tile, then parses it
     * back through the cache's stream, so the parse goes through the cache rather than the
     * download.
     */
    private static void addTile(FileOSMTileCache cache, OSMXMLParser parser, SlippyTileNumber tile) throws IOException {
        Files.writeString(cache.getFile(tile).toPath(),
                new OSMOverpassMapDownloader(30000).getXML(tile.getBounds().asGeoRectangle()));
        try (InputStream stream = cache.getOSMDataAsStream(tile)) {
            parser.addToGraph(stream);
        }
    }

    /**
     * Only edges whose id equals the way id are kept; sorting removes any dependence on the order
     * of edgeSet.
     */
    private static List<String> pieces(Graph<Location, Street> graph, String wayId) {
        var result = new ArrayList<String>();
        for (var street : graph.edgeSet()) {
            if (street.getId().equals(wayId)) {
                result.add(street.getStart().getOpenStreetMapID() + "-" + street.getEnd().getOpenStreetMapID());
            }
        }
        result.sort(null);
        return result;
    }

    /**
     * orElseThrow makes a missing id fail the test at once.
     */
    private static Location vertex(Graph<Location, Street> graph, String id) {
        return graph.vertexSet().stream().filter(location -> location.getOpenStreetMapID().equals(id))
                .findFirst().orElseThrow();
    }

    /**
     * Keeps order and duplicates, which the duplicate checks need.
     */
    private static List<String> ids(Iterable<Location> locations) {
        var result = new ArrayList<String>();
        locations.forEach(location -> result.add(location.getOpenStreetMapID()));
        return result;
    }
}
