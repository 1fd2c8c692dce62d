package talveno.osm.elevationsrtm;

/**
 * Gives the address of the zipped .hgt file of an SRTM tile.
 */
public interface SRTMURLGenerator {
    /**
     * @return the URL, or null when the archive has no tile for that square
     */
    String getURL(TilePoint tilePoint);
}
