package talveno.osm.elevationsrtm;

/**
 * SRTM3 (3 arc-second, 1201×1201) tiles of the USGS archive, filed by continent.
 */
public class SRTM3URLGenerator implements SRTMURLGenerator {
    private static final String BASE_URL = "https://dds.cr.usgs.gov/srtm/version2_1/SRTM3/";

    private final SRTMContinents srtmContinents = new SRTMContinents();

    @Override
    public String getURL(TilePoint tilePoint) {
        String continent = srtmContinents.getContinent(tilePoint);
        if (continent == null) {
            return null;
        }
        return BASE_URL + continent + "/" + tilePoint + ".hgt.zip";
    }
}
