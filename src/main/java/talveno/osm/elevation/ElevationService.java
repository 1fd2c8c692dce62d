package talveno.osm.elevation;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;

/**
 * A source of terrain heights. Heights are whole metres; -2000 means the area is covered but its
 * data is not local yet (a download is queued), -3000 means no data for that point. Lookups never
 * wait for the network, as they are made while painting.
 */
public interface ElevationService {
    int getElevation(Coordinate coordinate);

    int getElevation(Location location);

    /**
     * Asks for the data of an area ahead of use; services that cannot do this ignore it.
     */
    void queueAreaDownload(GeoRectangle bounds);

    String getName();

    void addElevationDownloadListener(ElevationsListener listener);
}
