package talveno.adventure;

import java.time.LocalDateTime;

/**
 * One row of a route's itinerary: a section of the route, how it is travelled, when it starts and
 * how long it takes. A null mobility type means the previous section's type.
 */
public class ItinerarySection {

    private RouteSection routeSection;
    private MobilityType mobilityType;
    private double timeTakenInMinutes;
    private LocalDateTime startTime;

    public RouteSection getRouteSection() {
        return routeSection;
    }

    public void setRouteSection(RouteSection routeSection) {
        this.routeSection = routeSection;
    }

    public MobilityType getMobilityType() {
        return mobilityType;
    }

    public void setMobilityType(MobilityType mobilityType) {
        this.mobilityType = mobilityType;
    }

    public double getTimeTakenInMinutes() {
        return timeTakenInMinutes;
    }

    public void setTimeTakenInMinutes(double timeTakenInMinutes) {
        this.timeTakenInMinutes = timeTakenInMinutes;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }
}
