package talveno.osm.elevationsrtm;

import java.nio.ByteBuffer;

/**
 * The samples of one SRTM tile: size×size heights in metres, row 0 at the north edge and column
 * 0 at the west edge. The last row and column repeat the first of the neighbouring tiles. Voids
 * hold {@link #VOID}.
 */
public class ElevationBlock {
    public static final int VOID = -32768;

    private final int size;
    private final short[] samples;

    /**
     * @param hgt the contents of an .hgt file: size×size big-endian 16-bit values, row by row
     */
    public ElevationBlock(int size, byte[] hgt) {
        if (hgt.length != size * size * 2) {
            throw new IllegalArgumentException("An SRTM tile of size " + size + " has " + size * size * 2 + " bytes, not " + hgt.length);
        }
        this.size = size;
        this.samples = new short[size * size];
        ByteBuffer.wrap(hgt).asShortBuffer().get(samples);
    }

    /**
     * @param x column from the west edge
     * @param y row from the north edge
     */
    public int getElevationAtIndex(int x, int y) {
        return samples[y * size + x];
    }

    public int getSize() {
        return size;
    }
}
