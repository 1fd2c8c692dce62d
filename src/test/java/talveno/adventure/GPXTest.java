/*
 * Checks GPXReader against GPX text in two ways. One test writes a route and a coloured waypoint
 * through GPXWalk into a temporary file, then reads back the waypoint name, the track name, the
 * track points and the last point's height. The other test reads hand-written GPX 1.0 that has an
 * unnamed waypoint, a timed track and a route.
 */
package talveno.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import nu.xom.Element;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.osm.CoordinateImpl;
import talveno.osm.Location;

class GPXTest {

    @Test
    void trackWrittenByGPXWalkReadsBackItsPoints(@TempDir Path folder) throws Exception {
        AdventureModelTest.setElevationServices();
        Route route = AdventureModelTest.walkAroundTheBlock(AdventureModelTest.createAdventure());
        CoordinateListService.DisplayedCoordinate tap = new CoordinateListService.DisplayedCoordinate(
                new CoordinateImpl(-33.8005, 151.003), "Tap", 0, CoordinateListService.CoordinateColour.MEDIUM);
        Path file = folder.resolve("block.gpx");
        Files.writeString(file, GPXWalk.getGPXWalk(List.of(route), List.of(tap), AdventureModelTest.HEIGHTS).toString());

        Element root = GPXReader.getRootElement(file.toFile());
        assertEquals("Tap", GPXReader.getWayPoints(root).getFirst().getTagValue("name"));
        Element track = GPXReader.getChildElements(root, "trk").getFirst();
        assertEquals("Block", GPXReader.getFirstChildElement(track, "name").getValue());
        List<Location> points = GPXReader.getCoordinatesFromGPXTrack(track);
        // Points are compared as latitude,longitude text, so this check covers positions only; the
        // height is checked separately below.
        assertEquals(text(route.getWalkCompiler().getWalk().getAllLocations()), text(points));
        assertEquals(199, points.getLast().getElevation());
    }

    /**
     * Turns each location into "lat,lon" and the list into one string through List.toString, so
     * assertEquals shows the whole difference on failure.
     */
    private static String text(List<Location> locations) {
        return locations.stream().map(location -> location.getLatitude() + "," + location.getLongitude())
                .toList().toString();
    }

    @Test
    void gpx10TrackAndRouteReadWithTimesAndUnnamedWaypoint(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("old.gpx");
        Files.writeString(file, """
                <gpx xmlns="http://www.topografix.com/GPX/1/0" version="1.0"><wpt lat="-33.8" lon="151"/>
                <trk><trkseg><trkpt lat="-33.8" lon="151"><ele>200.6</ele><time>2024-01-01T10:00:00Z</time></trkpt>
                <trkpt lat="-33.9" lon="151.1"><time>2024-01-01T10:01:30Z</time></trkpt></trkseg></trk>
                <rte><rtept lat="-34" lon="150"/></rte></gpx>""");
        Element root = GPXReader.getRootElement(file.toFile());

        // An unnamed waypoint reads as an empty name, while a track without a name element gives
        // null.
        assertEquals("", GPXReader.getWayPoints(root).getFirst().getTagValue("name"));
        assertNull(GPXReader.getFirstChildElement(GPXReader.getChildElements(root, "trk").getFirst(), "name"));
        // Track points and route points come back together: two trkpt and one rtept make three.
        List<Location> points = GPXReader.getCoordinatesFromGPX(file.toFile());
        assertEquals(3, points.size());
        // The 200.6 in the ele element comes back as 201.
        assertEquals(201, points.getFirst().getElevation());
        // elapsedTime counts from the first timed point: 0:00 for that point, and the next point,
        // 90 s later, gives 1:30 mins.
        assertEquals("0:00 mins", points.getFirst().getTagValue("elapsedTime"));
        assertEquals("1:30 mins", points.get(1).getTagValue("elapsedTime"));
        // The route point comes last, after the track points.
        assertEquals(-34, points.getLast().getLatitude());
    }
}
