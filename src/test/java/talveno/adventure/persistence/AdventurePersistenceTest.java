package talveno.adventure.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import talveno.adventure.Adventure;
import talveno.adventure.AdventureModelTest;
import talveno.adventure.AlgorithmType;
import talveno.adventure.MobilityType;
import talveno.adventure.Route;
import talveno.adventure.WalkCompiler;
import talveno.adventure.WalkMeasurements;
import talveno.osm.CoordinateImpl;
import talveno.osm.Street;

class AdventurePersistenceTest {

    private static final String EMPTY_PLAN = "<AdventurePlan><TileList/><CustomLocations/><CustomStreets/><Routes/></AdventurePlan>";

    @BeforeAll
    static void setElevationServices() {
        WalkMeasurements.setElevationServiceCourse(AdventureModelTest.HEIGHTS);
        WalkMeasurements.setElevationServicePrecise(AdventureModelTest.HEIGHTS);
    }

    @Test
    void savedAdventureLoadsWithTheSameRoutesAndSettings() throws Exception {
        Adventure adventure = new AdventureLoader(null).fromXML(EMPTY_PLAN, AdventureModelTest.parseStreets());
        adventure.setMobilityType(MobilityType.MOUNTAIN_BIKE);
        adventure.setAlgorithmStrategy(AlgorithmType.QUIETEST);
        Route route = AdventureModelTest.walkAroundTheBlock(adventure);
        WalkCompiler walkCompiler = route.getWalkCompiler();
        walkCompiler.addPartialStreet(new CoordinateImpl(-33.8011, 151.003));
        walkCompiler.addFreehandCoordinate(null, new CoordinateImpl(-33.802, 151.003));
        Street partial = walkCompiler.getWalk().getEdgeList().get(7);

        String xml = new AdventureSaver().persistAdventure(adventure);
        Adventure loaded = new AdventureLoader(null).fromXML(xml, AdventureModelTest.parseStreets());

        assertEquals(MobilityType.MOUNTAIN_BIKE, loaded.getMobilityType());
        assertEquals(AlgorithmType.QUIETEST, loaded.getAlgorithm());
        Route loadedRoute = loaded.getRoutes().getFirst();
        WalkCompiler loadedCompiler = loadedRoute.getWalkCompiler();
        assertEquals("Block", loadedRoute.getName());
        assertEquals(route.getColour(), loadedRoute.getColour());
        String corners = AdventureModelTest.corners(walkCompiler.getWalk());
        assertEquals("1,2,3,6,5,4,5,8", corners.substring(0, corners.lastIndexOf(',')));
        assertEquals(corners, AdventureModelTest.corners(loadedCompiler.getWalk()));
        assertEquals(-33.802, loadedCompiler.getWalk().getEdgeList().getLast().getEnd().getLatitude());
        // The part of South Street is rebuilt by the loader and weighed with the loaded settings.
        Street loadedPartial = loadedCompiler.getWalk().getEdgeList().get(7);
        assertEquals(adventure.getOsmGraph().getEdgeWeight(partial), loaded.getOsmGraph().getEdgeWeight(loadedPartial));

        assertEquals(walkCompiler.getCurrentUndoDescription(), loadedCompiler.getCurrentUndoDescription());
        walkCompiler.undo();
        loadedCompiler.undo();
        assertEquals(AdventureModelTest.corners(walkCompiler.getWalk()), AdventureModelTest.corners(loadedCompiler.getWalk()));
    }
}
