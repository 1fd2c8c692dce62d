/*
 * Composite ElevationService that combines a list of services. An elevation request goes through
 * the list from the most recently added service to the first, skipping any service that answers
 * -2000 or -3000, and returns -3000 when all of them do. Area downloads and listener registrations
 * are passed on to every service currently in the list; a service added later does not get
 * listeners that were registered before it.
 */
package talveno.adventure.elevation;

import java.util.ArrayList;
import java.util.List;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevation.ElevationsListener;

public class ChainedElevationService implements ElevationService {
    private List<ElevationService> elevationServices = new ArrayList<>();

    public void addElevationService(ElevationService elevationService) {
        elevationServices.add(elevationService);
    }

    @Override
    public int getElevation(Coordinate coordinate) {
        // the most recently added service is asked first; -2000 and -3000 mean it has no value
        for (int i = elevationServices.size() - 1; i >= 0; i--) {
            ElevationService elevationService = elevationServices.get(i);
            int result = elevationService.getElevation(coordinate);
            if (result == -2000 || result == -3000) {
                continue;
            }
            return result;
        }
        return -3000;
    }

    @Override
    public int getElevation(Location location) {
        // This only works when the Location is also a Coordinate; otherwise the cast throws
        // ClassCastException.
        return getElevation((Coordinate) location);
    }

    @Override
    public void queueAreaDownload(GeoRectangle bounds) {
        elevationServices.forEach(elevationService -> elevationService.queueAreaDownload(bounds));
    }

    @Override
    public String getName() {
        return "Chained Elevation Service";
    }

    @Override
    public void addElevationDownloadListener(ElevationsListener elevationsListener) {
        elevationServices.forEach(elevationService -> elevationService.addElevationDownloadListener(elevationsListener));
    }

    public List<ElevationService> getElevationServices() {
        // Returns a copy, so changes to it do not alter the chain.
        return new ArrayList<>(elevationServices);
    }
}
