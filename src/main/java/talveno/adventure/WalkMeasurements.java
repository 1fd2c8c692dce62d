package talveno.adventure;

import java.util.List;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.elevation.ElevationService;

/**
 * Length, climb and descent of a walk, and the flat distances that take as long on foot or by bike.
 * Also holds the application's coarse and precise elevation services.
 */
public class WalkMeasurements {

    /**
     * Metres of flat walking that take as long as climbing one metre (one hour per 600 m climbed at
     * 5 km/h).
     */
    private static final double WALKING_METRES_PER_METRE_CLIMBED = 8.3;
    /**
     * Metres of flat riding that take as long as climbing one metre by mountain bike.
     */
    private static final double CYCLING_METRES_PER_METRE_CLIMBED = 25;
    private static final double DEFAULT_DRIVING_SPEED_KMH = 40;
    /**
     * Ways not meant for cars get a walking pace, so driving routes keep off them.
     */
    private static final double NON_ROAD_DRIVING_SPEED_KMH = 2;

    private static volatile ElevationService elevationServiceCoarse;
    private static volatile ElevationService elevationServicePrecise;

    private final ElevationService elevationService;
    private final Walk walk;
    private int distanceAlongGround;
    private int totalClimb;
    private int totalDescent;
    private boolean climbCalculated;

    /**
     * Measurements of no walk: all zero. Also serves as a calculator for single streets.
     */
    public WalkMeasurements(ElevationService elevationService) {
        this(elevationService, null);
    }

    public WalkMeasurements(ElevationService elevationService, Walk walk) {
        this.elevationService = elevationService;
        this.walk = walk;
        measure();
    }

    public static ElevationService getElevationServiceCoarse() {
        return elevationServiceCoarse;
    }

    public static void setElevationServiceCoarse(ElevationService elevationService) {
        elevationServiceCoarse = elevationService;
    }

    public static ElevationService getElevationServicePrecise() {
        return elevationServicePrecise;
    }

    public static void setElevationServicePrecise(ElevationService elevationService) {
        elevationServicePrecise = elevationService;
    }

    /**
     * Hours to drive the street, at its numeric maxspeed or else a speed for its way type.
     */
    public static double calculateDrivingTime(Street street) {
        double speed;
        try {
            speed = Double.parseDouble(street.getTagValue("maxspeed").trim());
        } catch (NumberFormatException e) {
            speed = switch (street.getHighwayTag()) {
                case "motorway" -> 100;
                case "trunk", "motorway_link" -> 80;
                case "primary", "trunk_link" -> 70;
                case "secondary", "primary_link" -> 60;
                case "tertiary", "secondary_link", "tertiary_link" -> 50;
                case "residential", "unclassified" -> 40;
                case "service", "living_street", "track" -> 20;
                case "footway", "path", "steps", "cycleway", "pedestrian", "bridleway" -> NON_ROAD_DRIVING_SPEED_KMH;
                default -> DEFAULT_DRIVING_SPEED_KMH;
            };
        }
        if (speed <= 0) speed = DEFAULT_DRIVING_SPEED_KMH;
        return street.getLengthInMetres() / 1000 / speed;
    }

    /**
     * Metres of flat walking that take as long as walking the street in its direction.
     */
    public double getStreetWalkingLength(TerrainMultiplier terrainMultiplier, Street street) {
        return street.getLengthInMetres() * terrainMultiplier.getMultiplier(street)
                + getClimb(street.getAllLocations()) * WALKING_METRES_PER_METRE_CLIMBED;
    }

    /**
     * Metres of flat riding that take as long as riding the streets in their direction.
     */
    public double calculateEquivalentCyclingDistance(TerrainMultiplier terrainMultiplier, List<Street> streets) {
        double result = 0;
        for (Street street : streets) {
            result += street.getLengthInMetres() * terrainMultiplier.getMultiplier(street)
                    + getClimb(street.getAllLocations()) * CYCLING_METRES_PER_METRE_CLIMBED;
        }
        return result;
    }

    public int getDistanceAlongGround() {
        return distanceAlongGround;
    }

    public int getEquivalentCyclingDistance() {
        if (walk == null) return 0;
        return (int) calculateEquivalentCyclingDistance(QuickestTerrainMultiplier.MOUNTAIN_BIKE, walk.getEdgeList());
    }

    public int getEquivalentWalkingDistance() {
        if (walk == null) return 0;
        double result = 0;
        for (Street street : walk.getEdgeList()) {
            result += getStreetWalkingLength(QuickestTerrainMultiplier.WALKING, street);
        }
        return (int) result;
    }

    /**
     * Climb and descent are measured again while some elevations are still unknown, since they
     * may have been downloaded since.
     */
    public int getTotalClimb() {
        if (!climbCalculated) measure();
        return totalClimb;
    }

    public int getTotalDescent() {
        if (!climbCalculated) measure();
        return totalDescent;
    }

    public boolean isClimbCalculated() {
        if (!climbCalculated) measure();
        return climbCalculated;
    }

    private void measure() {
        climbCalculated = true;
        if (walk == null) return;
        List<Location> locations = walk.getAllLocations();
        double distance = 0;
        double climb = 0;
        double descent = 0;
        for (int i = 1; i < locations.size(); i++) {
            distance += locations.get(i - 1).distance(locations.get(i));
            int previous = getElevation(locations.get(i - 1));
            int next = getElevation(locations.get(i));
            if (previous < 0 || next < 0) {
                climbCalculated = false;
            } else if (next > previous) {
                climb += next - previous;
            } else {
                descent += previous - next;
            }
        }
        distanceAlongGround = (int) distance;
        totalClimb = (int) climb;
        totalDescent = (int) descent;
    }

    /**
     * Metres climbed along the locations, counting only steps whose two elevations are known.
     */
    private double getClimb(List<Location> locations) {
        double climb = 0;
        int previous = locations.isEmpty() ? -1 : getElevation(locations.getFirst());
        for (int i = 1; i < locations.size(); i++) {
            int next = getElevation(locations.get(i));
            if (previous >= 0 && next > previous) {
                climb += next - previous;
            }
            previous = next;
        }
        return climb;
    }

    /**
     * The location's own elevation, else the service's; negative when unknown.
     */
    private int getElevation(Location location) {
        int elevation = location.getElevation();
        return elevation >= 0 ? elevation : elevationService.getElevation(location);
    }
}
