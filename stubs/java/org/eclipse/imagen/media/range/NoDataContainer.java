// Stand-in for Eclipse ImageN's org.eclipse.imagen.media.range.NoDataContainer: holds one no-data value.
package org.eclipse.imagen.media.range;

public class NoDataContainer {

    private final double value;

    public NoDataContainer(double value) {
        this.value = value;
    }

    public double getAsSingleValue() {
        return value;
    }
}
