package talveno.osm.elevationsrtm;

import talveno.osm.Coordinate;

/**
 * One 1°×1° SRTM tile, named by its south-west corner as the SRTM files are: (-34, 151) is
 * S34E151 and covers latitudes -34..-33 and longitudes 151..152.
 */
public record TilePoint(int latitude, int longitude) {

    /**
     * The tile holding the coordinate. Rounds down, so -33.7 falls in the tile at -34.
     */
    public static TilePoint of(Coordinate coordinate) {
        return new TilePoint((int) Math.floor(coordinate.getLatitude()), (int) Math.floor(coordinate.getLongitude()));
    }

    /**
     * The SRTM name, e.g. S34E151 or N00W001.
     */
    @Override
    public String toString() {
        return String.format("%s%02d%s%03d", latitude >= 0 ? "N" : "S", Math.abs(latitude),
                longitude >= 0 ? "E" : "W", Math.abs(longitude));
    }
}
