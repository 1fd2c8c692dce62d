package talveno.osm.slippymaps;

import java.util.Objects;

import talveno.osm.GeoRectangle;
import talveno.osm.mappanel.TileGeometry;

/**
 * A tile of the OSM slippy-map scheme: column x from the west (longitude -180), row y from the
 * north, at a zoom level.
 */
public final class SlippyTileNumber {
    private final int x;
    private final int y;
    private final int zoom;

    public SlippyTileNumber(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }

    public Bounds getBounds() {
        return new Bounds();
    }

    /**
     * The area the tile covers; its north and south edges follow from the Mercator projection.
     */
    public final class Bounds {
        public GeoRectangle asGeoRectangle() {
            double west = TileGeometry.longitude(x, zoom);
            double east = TileGeometry.longitude(x + 1, zoom);
            double north = TileGeometry.latitude(y, zoom);
            double south = TileGeometry.latitude(y + 1, zoom);
            return new GeoRectangle(south, west, east - west, north - south);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SlippyTileNumber)) return false;
        SlippyTileNumber other = (SlippyTileNumber) o;
        return x == other.x && y == other.y && zoom == other.zoom;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, zoom);
    }

    @Override
    public String toString() {
        return zoom + "/" + x + "/" + y;
    }
}
