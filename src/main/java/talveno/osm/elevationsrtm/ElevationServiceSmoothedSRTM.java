package talveno.osm.elevationsrtm;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevation.ElevationsListener;

/**
 * Heights interpolated between the four SRTM samples around a point, so that a route's climb
 * does not jump in steps of the sample grid. Downloads, listeners and the -2000/-3000 answers
 * are those of the wrapped service.
 */
public class ElevationServiceSmoothedSRTM implements ElevationService {
    private final ElevationServiceSRTM elevationServiceSRTM;

    public ElevationServiceSmoothedSRTM(ElevationServiceSRTM elevationServiceSRTM) {
        this.elevationServiceSRTM = elevationServiceSRTM;
    }

    /**
     * Bilinear interpolation; void samples are left out and the others weighted up.
     */
    @Override
    public int getElevation(Coordinate coordinate) {
        TilePoint tilePoint = TilePoint.of(coordinate);
        ElevationBlock elevationBlock = elevationServiceSRTM.getLocalBlock(tilePoint);
        if (elevationBlock == null) {
            return elevationServiceSRTM.getMissingTileElevation(tilePoint);
        }
        int last = elevationBlock.getSize() - 1;
        double column = (coordinate.getLongitude() - tilePoint.longitude()) * last;
        double row = (tilePoint.latitude() + 1 - coordinate.getLatitude()) * last;
        int x = Math.min((int) column, last - 1);
        int y = Math.min((int) row, last - 1);
        double total = 0;
        double totalWeight = 0;
        for (int i = 0; i <= 1; i++) {
            for (int j = 0; j <= 1; j++) {
                int elevation = elevationBlock.getElevationAtIndex(x + i, y + j);
                double weight = (1 - Math.abs(column - x - i)) * (1 - Math.abs(row - y - j));
                if (elevation != ElevationBlock.VOID && weight > 0) {
                    total += elevation * weight;
                    totalWeight += weight;
                }
            }
        }
        return totalWeight == 0 ? -3000 : (int) Math.round(total / totalWeight);
    }

    @Override
    public int getElevation(Location location) {
        return getElevation((Coordinate) location);
    }

    @Override
    public void queueAreaDownload(GeoRectangle bounds) {
        elevationServiceSRTM.queueAreaDownload(bounds);
    }

    @Override
    public String getName() {
        return "Smoothed " + elevationServiceSRTM.getName();
    }

    @Override
    public void addElevationDownloadListener(ElevationsListener elevationsListener) {
        elevationServiceSRTM.addElevationDownloadListener(elevationsListener);
    }
}
