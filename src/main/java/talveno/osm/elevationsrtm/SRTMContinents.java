package talveno.osm.elevationsrtm;

/**
 * Tells in which continent folder the SRTM3 archive files a tile. The archive's own list of
 * tiles is not at hand, so coarse boxes stand in for it: a square of open sea inside a box still
 * gets a folder, and the server then answers that it has no such tile.
 */
public class SRTMContinents {

    /**
     * @return the folder name, or null outside the SRTM coverage of 60°N to 56°S
     */
    public String getContinent(TilePoint tilePoint) {
        int latitude = tilePoint.latitude();
        int longitude = tilePoint.longitude();
        if (latitude >= 60 || latitude < -56) {
            return null;
        }
        if (longitude >= 112 && latitude >= -44 && latitude < -10) {
            return "Australia";
        }
        if (longitude >= -170 && longitude < -52 && latitude >= 15) {
            return "North_America";
        }
        if (longitude >= -93 && longitude < -32 && latitude < 15) {
            return "South_America";
        }
        if (longitude >= -26 && longitude < 52 && latitude >= -35 && latitude < 36
                && !(longitude >= 34 && latitude >= 12)) {
            return "Africa";
        }
        if (longitude >= -26 && latitude >= -11) {
            return "Eurasia";
        }
        return "Islands";
    }
}
