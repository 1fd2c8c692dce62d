/*
 * Puts each street of a walk into exactly one terrain class and sums its length in metres per
 * class and overall. The checks run in this order: waterway, steps, paved, and then the highway
 * tag decides among the unpaved classes.
 */
package talveno.adventure;

import java.util.LinkedHashMap;
import java.util.Map;

import talveno.osm.Street;
import talveno.osm.Walk;

/**
 * How much of a walk runs over each kind of terrain, in metres.
 */
public class TerrainMeasurements {

    public static final String PAVED = "Paved";
    public static final String UNPAVED_ROAD = "Unpaved road";
    public static final String TRACK = "Track";
    public static final String PATH = "Path";
    public static final String STEPS = "Steps";
    public static final String WATERWAY = "Waterway";

    /**
     * All six keys are put in first, in a fixed order, so the map keeps that order and lists
     * terrains with zero metres.
     */
    private final Map<String, Integer> distanceByTerrain = new LinkedHashMap<>();
    private int totalDistance;

    public TerrainMeasurements(Walk walk) {
        for (String terrain : new String[]{PAVED, UNPAVED_ROAD, TRACK, PATH, STEPS, WATERWAY}) {
            distanceByTerrain.put(terrain, 0);
        }
        double total = 0;
        for (Street street : walk.getEdgeList()) {
            // Each street is truncated to whole metres before it is summed, while the total is
            // truncated only once; two 10.6 m paths give 20 for Path but a total of 21.
            distanceByTerrain.merge(getTerrain(street), (int) street.getLengthInMetres(), Integer::sum);
            total += street.getLengthInMetres();
        }
        totalDistance = (int) total;
    }

    /**
     * Metres per terrain, in a fixed order, including terrains with none.
     */
    public Map<String, Integer> getDistanceByTerrain() {
        return distanceByTerrain;
    }

    public int getTotalDistance() {
        return totalDistance;
    }

    private static String getTerrain(Street street) {
        // The order decides the class: a paved waterway counts as Waterway and paved steps count
        // as Steps.
        if (street.isWaterway()) return WATERWAY;
        String highway = street.getHighwayTag();
        if (highway.equals("steps")) return STEPS;
        if (street.isPaved()) return PAVED;
        return switch (highway) {
            case "track" -> TRACK;
            case "path", "footway", "bridleway", "cycleway" -> PATH;
            default -> UNPAVED_ROAD;
        };
    }
}
