/*
 * Assigns every street edge of a routing graph a weight for the chosen mobility type. Walking and
 * cycling weights come from elevation-aware measurements under the configured terrain multiplier,
 * and driving weights come from driving time. Excluded waterways and non-public streets get
 * Double.MAX_VALUE, which makes them as costly as possible for the route search.
 */
package talveno.adventure;

import java.util.Collections;

import org.jgrapht.Graph;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.elevation.ElevationService;

/**
 * Sets the distance information for each street in a graph.
 */
public class StreetLengthCompiler {

    private TerrainMultiplier terrainMultiplier;

    private ElevationService elevationService;

    public StreetLengthCompiler(ElevationService elevationService) {
        if (elevationService == null)
            throw new NullPointerException("elevationService");
        this.elevationService = elevationService;
        // Walking terrain rules apply until setTerrainMultiplier is called.
        terrainMultiplier = QuickestTerrainMultiplier.WALKING;
    }

    public void setTerrainMultiplier(TerrainMultiplier terrainMultiplier) {
        this.terrainMultiplier = terrainMultiplier;
    }

    public void setStreetWeights(Graph<Location, Street> osmGraph,
                                 MobilityType mobilityType, boolean includeWaterways) {
        for (Street street : osmGraph.edgeSet()) {
            double weight;

            // Add waterway penalty
            if (!includeWaterways && street.isWaterway()) {
                // An excluded waterway gets the maximum weight, whatever the mobility type.
                weight = Double.MAX_VALUE;
            } else {

                switch (mobilityType) {
                    case MOUNTAIN_BIKE:
                        weight = calculateCyclingWeight(street);
                        break;
                    case WALKING:
                        weight = calculateWalkingWeight(street);
                        break;
                    case CAR:
                        weight = calculateDrivingWeight(street);
                        break;
                    default:
                        // The three handled types never reach this branch. Any other value aborts
                        // the pass, and edges already visited keep their new weights.
                        throw new IllegalArgumentException("MobilityType not recognised: " + mobilityType);
                }

                // No public access overrides the weight computed for the mobility type.
                if (!street.isPublicAccess()) {
                    weight = Double.MAX_VALUE;
                }
            }

            osmGraph.setEdgeWeight(street, weight);
        }
    }

    private double calculateDrivingWeight(Street street) {
        return WalkMeasurements.calculateDrivingTime(street);
    }

    public double calculateWalkingWeight(Street street) {
        return new WalkMeasurements(elevationService).getStreetWalkingLength(terrainMultiplier, street);
    }

    public double calculateCyclingWeight(Street street) {
        // The street is wrapped in a one-element list because the cycling calculation works on a
        // list of streets.
        return new WalkMeasurements(elevationService).calculateEquivalentCyclingDistance(terrainMultiplier,
                Collections.singletonList(street));
    }
}
