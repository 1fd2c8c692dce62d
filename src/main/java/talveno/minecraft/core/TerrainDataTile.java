package talveno.minecraft.core;

/**
 * One downloaded elevation tile and the box of latitudes and longitudes it covers.
 */
public class TerrainDataTile {

    private final ArcAsciiFile arcAsciiFile;
    private final GeoRectangle bounds;

    public TerrainDataTile(ArcAsciiFile arcAsciiFile, GeoRectangle bounds) {
        this.arcAsciiFile = arcAsciiFile;
        this.bounds = bounds;
    }

    public ArcAsciiFile getArcAsciiFile() {
        return arcAsciiFile;
    }

    /**
     * @return the smallest box of latitudes and longitudes that holds the whole tile
     */
    public GeoRectangle getBounds() {
        return bounds;
    }
}
