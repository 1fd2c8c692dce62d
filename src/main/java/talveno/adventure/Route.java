/*
 * Holds a named, coloured route built from a WalkCompiler's walk and derives from it an itinerary
 * of timed sections and a night-ride flag. Every change notification from the compiler rebuilds
 * the measurements, the night flag and the itinerary, and setStartTime rebuilds the itinerary as
 * well. Itinerary sections are reused by index across rebuilds, so a mobility type set on a
 * section survives a new walk. Only the first itinerarySize sections are exposed. Each section's
 * time is based on its own mobility type or, if it has none, the last one set on an earlier
 * section, with walking as the default.
 */
package talveno.adventure;

import com.google.common.base.Preconditions;

import java.awt.Color;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import talveno.osm.Street;
import talveno.osm.Walk;

public class Route  {

    /**
     * Longest run, in metres, of unpaved non-cycleway streets a walk may contain and still count
     * as a night ride.
     */
    private static final int NIGHT_WILDERNESS_DISTANCE_METRES = 150;
    private static final String CYCLEWAY = "cycleway";

    private static final MobilityType DEFAULT_MOBILITY_TYPE = MobilityType.WALKING;

    /**
     * Speeds in km/h, used to turn distances into times.
     */
    private static final double WALKING_SPEED = 5;
    private static final double CYCLING_SPEED = 25;

    private transient WalkMeasurements walkMeasurements;

    private WalkCompiler walkCompiler;

    private String name;

    private Color colour;

    private transient boolean nightRide;

    private List<ItinerarySection> itinerary;

    // Sections of the current walk; the itinerary may hold more from a longer earlier walk.
    private int itinerarySize;

    private transient RouteSectionGenerator routeSectionGenerator;

    private LocalDateTime startTime;

    public Route(String name, WalkCompiler walkCompiler, Color colour) {
        if (name == null) throw new NullPointerException("Route name");

        // Section start times are counted from midnight on 1 January of year 0 until setStartTime
        // supplies a time.
        startTime = LocalDateTime.of(0, 1, 1, 0, 0);
        routeSectionGenerator = new RouteSectionGenerator();

        this.name = name;
        this.walkCompiler = Preconditions.checkNotNull(walkCompiler);
        // The generator and the itinerary list must exist before updateWalkMeasurements runs,
        // because it calls updateItinerary.
        this.itinerary = new ArrayList<>();
        updateWalkMeasurements();
        this.walkCompiler.addChangeListener(() -> updateWalkMeasurements());
        this.colour = colour;
        this.nightRide = calculateIfNightRide(walkCompiler.getWalk());
    }

    public void updateWalkMeasurements() {
        if (walkCompiler.getWalk() != null) {
            walkMeasurements = new WalkMeasurements(walkCompiler.getElevationService(), walkCompiler.getWalk());
        } else {
            walkMeasurements = new WalkMeasurements(walkCompiler.getElevationService());
        }
        nightRide = calculateIfNightRide(walkCompiler.getWalk());
        updateItinerary();
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
        updateItinerary();
    }

    public List<ItinerarySection> getItinerary() {
        return Collections.unmodifiableList(itinerary.subList(0, itinerarySize));
    }

    private void updateItinerary() {

        // Zeroed first so that with no walk the itinerary reads as empty, while the stored
        // sections are kept for reuse.
        itinerarySize = 0;
        if (walkCompiler == null || walkCompiler.getWalk() == null) return;

        List<RouteSection> routeSections = routeSectionGenerator.getRouteSections(walkCompiler.getWalk().getEdgeList());
        itinerarySize = routeSections.size();
        LocalDateTime segmentStartTime = startTime;
        // The list only grows, so sections left over from a longer earlier walk keep their
        // mobility types.
        while (itinerary.size() < routeSections.size())
            itinerary.add(new ItinerarySection());

        MobilityType mobilityType = DEFAULT_MOBILITY_TYPE;
        for (int i = 0; i < routeSections.size(); i++) {

            RouteSection routeSection = routeSections.get(i);
            ItinerarySection itinerarySection = itinerary.get(i);
            itinerarySection.setRouteSection(routeSection);

            // The mobility type carries forward, so sections typed [none, MOUNTAIN_BIKE, none] are
            // timed as walking, bike, bike.
            if (itinerarySection.getMobilityType() != null) {
                mobilityType = itinerarySection.getMobilityType();
            }

            double timeInSeconds = getTimeInSeconds(itinerarySection, mobilityType);

            itinerarySection.setTimeTakenInMinutes(timeInSeconds / 60);
            itinerarySection.setStartTime(segmentStartTime);
            // The start time advances by the whole seconds computed for this section.
            segmentStartTime = segmentStartTime.plusSeconds((long) timeInSeconds);
        }

    }

    /**
     * Returns whole seconds, truncated toward zero.
     */
    private int getTimeInSeconds(ItinerarySection itinerarySection, MobilityType mobilityType) {

        double distanceInMetres = 0;
        double speedInKmh = 0;
        List<Street> streets = itinerarySection.getRouteSection().streets;

        if (mobilityType == MobilityType.WALKING) {
            for (Street street : streets) {
                // For example, 2500 m of walking length gives 2.5 / 5 × 3600 = 1800 s.
                distanceInMetres += new WalkMeasurements(walkCompiler.getElevationService())
                        .getStreetWalkingLength(QuickestTerrainMultiplier.WALKING, street);
            }
            speedInKmh = WALKING_SPEED;

        } else if (mobilityType == MobilityType.MOUNTAIN_BIKE) {
            // For cycling, the equivalent distance is computed over all the section's streets
            // together and ridden at 25 km/h.
            distanceInMetres = new WalkMeasurements(walkCompiler.getElevationService())
                    .calculateEquivalentCyclingDistance(QuickestTerrainMultiplier.MOUNTAIN_BIKE, streets);
            speedInKmh = CYCLING_SPEED;

        } else if (mobilityType == MobilityType.CAR) {
            double result = 0;
            for (Street street : streets) {
                result += WalkMeasurements.calculateDrivingTime(street);
            }
            // Driving times are summed and multiplied by 3600, which reads them as hours, to give
            // seconds.
            return (int) (result * 60 * 60);
        }

        double distanceInKilometres = distanceInMetres / 1000;

        return (int) (distanceInKilometres / speedInKmh * 60 * 60);
    }


    private boolean calculateIfNightRide(Walk walk) {
        // A missing walk counts as a night ride.
        if (walk == null) return true;

        int wildernessMetres = 0;
        for (Street street : walk.getEdgeList()) {
            // Consecutive non-night metres accumulate and reset at each night street. Runs of 100
            // m and then 60 m of track give 160 > 150, so the result is false, while 100 m, paved,
            // 100 m stays true.
            if (!isNightStreet(street)) {
                wildernessMetres += street.getLengthInMetres();
                if (wildernessMetres > NIGHT_WILDERNESS_DISTANCE_METRES)
                    return false;
            } else {
                wildernessMetres = 0;
            }
        }

        return true;
    }

    private boolean isNightStreet(Street street) {
        // A street counts as suitable at night if it is paved or tagged as a cycleway.
        return street.isPaved() || street.getHighwayTag().equals(CYCLEWAY);
    }

    public Color getColour() {
        return colour;
    }

    public String getName() {
        return name;
    }

    public WalkMeasurements getWalkMeasurements() {
        return walkMeasurements;
    }

    public WalkCompiler getWalkCompiler() {
        return walkCompiler;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNightRide() {
        return nightRide;
    }

    @Override
    public String toString() {
        return "Route " + getName();
    }

    /**
     * The total, in minutes, over the current walk's sections only.
     */
    public double getTotalTime() {
        double result = 0;
        for (ItinerarySection itinerarySection : getItinerary()) {
            result += itinerarySection.getTimeTakenInMinutes();
        }
        return result;
    }
}
