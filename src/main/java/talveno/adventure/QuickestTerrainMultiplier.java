/*
 * Maps a street's highway tag, and for some tags whether it is paved, to a factor that stretches
 * its length. There is one table for travel on foot and one for mountain bike, and tags not listed
 * fall to each table's default.
 */
package talveno.adventure;

import talveno.osm.Street;

/**
 * Terrain multipliers for the quickest way on foot or by mountain bike, by the street's way type.
 */
public enum QuickestTerrainMultiplier implements TerrainMultiplier {
    WALKING {
        @Override
        public double getMultiplier(Street street) {
            return switch (street.getHighwayTag()) {
                case "steps" -> 1.5;
                case "path", "track", "bridleway" -> street.isPaved() ? 1.0 : 1.2;
                default -> 1.0;
            };
        }
    },
    MOUNTAIN_BIKE {
        @Override
        public double getMultiplier(Street street) {
            return switch (street.getHighwayTag()) {
                // A bike weighs steps at ten times their length, so 100 m of steps counts as 1000
                // m of cycleway and almost any detour wins.
                case "steps" -> 10.0;
                case "footway", "pedestrian" -> 2.0;
                case "path", "bridleway" -> street.isPaved() ? 1.2 : 1.8;
                case "track" -> street.isPaved() ? 1.0 : 1.4;
                case "cycleway" -> 1.0;
                default -> street.isPaved() ? 1.0 : 1.4;
            };
        }
    }
}
