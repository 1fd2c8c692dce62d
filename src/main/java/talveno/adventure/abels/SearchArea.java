package talveno.adventure.abels;

import java.util.ArrayList;
import java.util.List;

import talveno.osm.GeoRectangle;

/**
 * The whole 1°×1° SRTM blocks that cover an area. A block is named as its SRTM tile is, by its
 * south-west corner. The start latitude is that of the northernmost row of blocks, so the north
 * edge of the area's grid is startLatitude + 1; the start longitude is the west edge.
 */
public class SearchArea {
    private final int startLatitude;
    private final int startLongitude;
    private final int widthInTiles;
    private final int heightInTiles;

    public SearchArea(GeoRectangle area) {
        int south = (int) Math.floor(area.getLatitude());
        int north = Math.max(south + 1, (int) Math.ceil(area.getMaxY()));
        startLongitude = (int) Math.floor(area.getLongitude());
        widthInTiles = Math.max(1, (int) Math.ceil(area.getMaxX()) - startLongitude);
        startLatitude = north - 1;
        heightInTiles = north - south;
    }

    /**
     * @return {longitude, latitude} of each block, row by row from the north-west
     */
    public List<int[]> getElevationBlocks() {
        List<int[]> result = new ArrayList<>();
        for (int latitude = startLatitude; latitude > startLatitude - heightInTiles; latitude--) {
            for (int longitude = startLongitude; longitude < startLongitude + widthInTiles; longitude++) {
                result.add(new int[] { longitude, latitude });
            }
        }
        return result;
    }

    public int getStartLatitude() {
        return startLatitude;
    }

    public int getStartLongitude() {
        return startLongitude;
    }

    public int getWidthInTiles() {
        return widthInTiles;
    }

    public int getHeightInTiles() {
        return heightInTiles;
    }

    public GeoRectangle asGeoRectangle() {
        return new GeoRectangle(startLatitude - heightInTiles + 1, startLongitude, widthInTiles, heightInTiles);
    }
}
