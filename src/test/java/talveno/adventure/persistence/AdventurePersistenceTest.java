/*
 * Round-trips an Adventure through AdventureSaver's XML and AdventureLoader. The route's name,
 * colour, corner sequence, freehand point and partial street must come back, the partial street's
 * weight must match, and the loaded walk must then continue and undo exactly like the original. A
 * second test reruns the same round trip through main in a child JVM whose default locale is
 * German.
 */
package talveno.adventure.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import talveno.adventure.Adventure;
import talveno.adventure.AdventureModelTest;
import talveno.adventure.AlgorithmType;
import talveno.adventure.MobilityType;
import talveno.adventure.Route;
import talveno.adventure.WalkCompiler;
import talveno.osm.CoordinateImpl;
import talveno.osm.Street;

class AdventurePersistenceTest {

    private static final String EMPTY_PLAN = "<AdventurePlan><TileList/><CustomLocations/><CustomStreets/><Routes/></AdventurePlan>";

    @Test
    void savedAdventureLoadsWithTheSameRoutesAndSettings() throws Exception {
        // Called before either adventure is built, so the original and the loaded one share the
        // same elevation setup.
        AdventureModelTest.setElevationServices();
        // The plan has no tiles, custom locations, custom streets or routes; the streets come only
        // from parseStreets.
        Adventure adventure = new AdventureLoader(null).fromXML(EMPTY_PLAN, AdventureModelTest.parseStreets());
        adventure.setMobilityType(MobilityType.MOUNTAIN_BIKE);
        adventure.setAlgorithmStrategy(AlgorithmType.QUIETEST);
        Route route = AdventureModelTest.walkAroundTheBlock(adventure);
        WalkCompiler walkCompiler = route.getWalkCompiler();
        walkCompiler.addFreehandCoordinate(null, new CoordinateImpl(-33.802, 151.0));
        walkCompiler.addPartialStreet(new CoordinateImpl(-33.8011, 151.003));
        // The partial street is the walk's last edge; it is kept so its weight can be compared
        // with the rebuilt one after loading.
        Street partial = walkCompiler.getWalk().getEdgeList().getLast();

        String xml = new AdventureSaver().persistAdventure(adventure);
        Adventure loaded = new AdventureLoader(null).fromXML(xml, AdventureModelTest.parseStreets());

        assertEquals(MobilityType.MOUNTAIN_BIKE, loaded.getMobilityType());
        assertEquals(AlgorithmType.QUIETEST, loaded.getAlgorithm());
        Route loadedRoute = loaded.getRoutes().getFirst();
        WalkCompiler loadedCompiler = loadedRoute.getWalkCompiler();
        assertEquals("Block", loadedRoute.getName());
        assertEquals(route.getColour(), loadedRoute.getColour());
        String corners = AdventureModelTest.corners(walkCompiler.getWalk());
        // The freehand corner's id starts with C, and everything after the C is cut so only the
        // shape is pinned here; the next assertion compares the full strings, so the loaded walk
        // must keep the same ids.
        assertEquals("1,2,3,6,5,4,C,4,5,8", corners.replaceAll("C[^,]*", "C"));
        assertEquals(corners, AdventureModelTest.corners(loadedCompiler.getWalk()));
        // Edge 5 is the one ending at the freehand point, whose latitude must come back exactly.
        assertEquals(-33.802, loadedCompiler.getWalk().getEdgeList().get(5).getEnd().getLatitude());
        // The part of South Street is rebuilt by the loader, weighed with the loaded settings and
        // joined to the rest of the street, so the walk goes on from its end.
        Street loadedPartial = loadedCompiler.getWalk().getEdgeList().getLast();
        assertEquals(adventure.getOsmGraph().getEdgeWeight(partial), loaded.getOsmGraph().getEdgeWeight(loadedPartial));
        // Both walks continue to the same point east along the street; the loaded one must gain
        // the single corner 6.
        walkCompiler.continueWalk(new CoordinateImpl(-33.8011, 151.0041));
        loadedCompiler.continueWalk(new CoordinateImpl(-33.8011, 151.0041));
        assertEquals(corners + ",6", AdventureModelTest.corners(loadedCompiler.getWalk()));

        // Both compilers now hold the continueWalk step, so one undo on each takes the loaded walk
        // back to the saved corners.
        assertEquals(walkCompiler.getCurrentUndoDescription(), loadedCompiler.getCurrentUndoDescription());
        walkCompiler.undo();
        loadedCompiler.undo();
        assertEquals(corners, AdventureModelTest.corners(loadedCompiler.getWalk()));
    }

    /** The same round trip in a program whose default locale writes decimal commas. */
    @Test
    void savesWithDecimalPointsInACommaLocale() throws Exception {
        // The child uses the same class path and runs this class's main; inheritIO puts its output
        // in the test log, and an exit code of 0 means the round trip ran without throwing.
        Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.language=de",
                "-Duser.country=DE", "-cp", System.getProperty("java.class.path"), AdventurePersistenceTest.class.getName())
                .inheritIO().start();
        assertEquals(0, program.waitFor());
    }

    /**
     * Entry point for the locale test's child JVM; any failed assertion escapes main and makes the
     * exit code non-zero.
     */
    public static void main(String[] args) throws Exception {
        new AdventurePersistenceTest().savedAdventureLoadsWithTheSameRoutesAndSettings();
    }
}
