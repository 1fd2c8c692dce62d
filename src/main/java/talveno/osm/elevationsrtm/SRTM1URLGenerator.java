package talveno.osm.elevationsrtm;

/**
 * SRTM1 (1 arc-second, 3601×3601) tiles of the USGS archive, which covers only the United
 * States, filed in seven regions.
 */
public class SRTM1URLGenerator implements SRTMURLGenerator {
    private static final String BASE_URL = "https://dds.cr.usgs.gov/srtm/version2_1/SRTM1/";

    @Override
    public String getURL(TilePoint tilePoint) {
        int region = getRegion(tilePoint.latitude(), tilePoint.longitude());
        if (region == 0) {
            return null;
        }
        return BASE_URL + "Region_0" + region + "/" + tilePoint + ".hgt.zip";
    }

    /**
     * Coarse boxes of the seven regions: three northern and two southern bands of the mainland
     * by longitude, the east, then Alaska and Hawaii. 0 outside them.
     */
    private static int getRegion(int latitude, int longitude) {
        if (latitude >= 51 && latitude < 72 && (longitude >= -180 && longitude < -129 || longitude >= 172)
                || latitude >= 18 && latitude < 23 && longitude >= -161 && longitude < -154) {
            return 7;
        }
        if (latitude < 24 || latitude >= 50 || longitude < -125 || longitude >= -66) {
            return 0;
        }
        if (longitude >= -83) {
            return 6;
        }
        if (latitude >= 38) {
            return longitude < -111 ? 1 : longitude < -97 ? 2 : 3;
        }
        return longitude < -100 ? 4 : 5;
    }
}
