package talveno.osm.elevation;

import java.util.Set;

import talveno.osm.GeoRectangle;

/**
 * Told, on the downloading thread, when elevation data has become local.
 */
public interface ElevationsListener {
    void elevationsDownloaded(GeoRectangle areaDownloaded);

    void elevationsDownloaded(Set<ElevationData> elevationDataDownloaded);
}
