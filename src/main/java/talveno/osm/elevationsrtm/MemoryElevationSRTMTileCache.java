package talveno.osm.elevationsrtm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the most recently used SRTM tiles in memory, dropping the least recently used one when
 * full. Safe to use from the painting thread and the download thread at once.
 */
public class MemoryElevationSRTMTileCache {
    private final Map<TilePoint, ElevationBlock> tiles;

    public MemoryElevationSRTMTileCache(int maximumTiles) {
        tiles = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<TilePoint, ElevationBlock> eldest) {
                return size() > maximumTiles;
            }
        };
    }

    public synchronized ElevationBlock get(TilePoint tilePoint) {
        return tiles.get(tilePoint);
    }

    public synchronized void put(TilePoint tilePoint, ElevationBlock elevationBlock) {
        tiles.put(tilePoint, elevationBlock);
    }
}
