package talveno.adventure.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.elevation.ElevationService;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;

/**
 * Links the elevation chart to the map: the point of the displayed walk under the mouse on the
 * chart is ringed on the map with its elevation. The x value of each point is worked out as
 * ElevationChart does for the chart type shown.
 */
class ElevationChartToMapDisplayer implements ChartMouseListener, MapPanelPainter {
    private static final int CIRCLE_WIDTH = 16;

    private final ChartPanel chartPanel;
    private final MapPanel mapPanel;
    private final ElevationService elevationService;
    private ElevationChart.ChartType chartType = ElevationChart.ChartType.DISTANCE;
    private Walk displayedWalk;
    private RoutePosition lastMousedLocation;

    ElevationChartToMapDisplayer(ChartPanel chartPanel, MapPanel mapPanel, ElevationService elevationServicePrecise) {
        this.chartPanel = chartPanel;
        this.mapPanel = mapPanel;
        this.elevationService = elevationServicePrecise;
        // The chart listener has no exit callback, so the ring is cleared here; it is kept while
        // the chart's popup menu is open, as its "Split Route" splits at the moused position.
        chartPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                if (chartPanel.getPopupMenu() != null && chartPanel.getPopupMenu().isVisible()) return;
                lastMousedLocation = null;
                mapPanel.repaint();
            }
        });
    }

    /**
     * Null until the mouse has been over the chart of the displayed walk.
     */
    public RoutePosition getLastMousedLocation() {
        return lastMousedLocation;
    }

    /**
     * Null means the distance chart.
     */
    public void setChartType(ElevationChart.ChartType chartType) {
        this.chartType = chartType == null ? ElevationChart.ChartType.DISTANCE : chartType;
    }

    public void setDisplayedWalk(Walk walk) {
        if (walk != displayedWalk) {
            lastMousedLocation = null;
        }
        displayedWalk = walk;
    }

    @Override
    public void chartMouseMoved(ChartMouseEvent event) {
        JFreeChart chart = event.getChart();
        Walk walk = displayedWalk;
        if (chart == null || walk == null) {
            return;
        }
        XYPlot plot = chart.getXYPlot();
        double xValue = plot.getDomainAxis().java2DToValue(event.getTrigger().getX(), chartPanel.getScreenDataArea(),
                plot.getDomainAxisEdge());
        lastMousedLocation = findRoutePosition(walk, xValue);
        mapPanel.repaint();
    }

    @Override
    public void chartMouseClicked(ChartMouseEvent event) {
    }

    /**
     * The location whose chart x value is nearest to xValue, or null when no location has one.
     */
    private RoutePosition findRoutePosition(Walk walk, double xValue) {
        List<Street> streets = walk.getEdgeList();
        RoutePosition nearest = null;
        double nearestDifference = Double.MAX_VALUE;
        double totalDistance = 0;
        Location lastLocation = streets.get(0).getStart();
        for (int edgeIndex = 0; edgeIndex < streets.size(); edgeIndex++) {
            for (Location location : streets.get(edgeIndex).getAllLocations()) {
                double x;
                if (chartType == ElevationChart.ChartType.TIME) {
                    String timeString = location.getTagValue("localTime");
                    if (timeString == null) continue;
                    x = ElevationChart.parseHourOfDayString(timeString) / 1000;
                } else if (chartType == ElevationChart.ChartType.ELAPSED) {
                    long timeInSeconds = ElevationChart.parseElapsedTimeString(location.getTagValue("elapsedTime"));
                    if (timeInSeconds < 0) continue;
                    x = timeInSeconds / 3600.0;
                } else {
                    totalDistance += location.distance(lastLocation);
                    x = totalDistance / 1000;
                }
                lastLocation = location;
                double difference = Math.abs(x - xValue);
                if (difference < nearestDifference) {
                    nearestDifference = difference;
                    nearest = new RoutePosition(edgeIndex, location);
                }
            }
        }
        return nearest;
    }

    @Override
    public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
        RoutePosition position = lastMousedLocation;
        if (displayedWalk == null || position == null) {
            return;
        }
        Point point = mapPanel.getPixelPoint(position.getLocation());
        g2.setColor(Color.MAGENTA);
        g2.setStroke(new BasicStroke(3));
        g2.drawOval(point.getX() - CIRCLE_WIDTH / 2, point.getY() - CIRCLE_WIDTH / 2, CIRCLE_WIDTH, CIRCLE_WIDTH);
        int elevation = position.getLocation().getElevation();
        if (elevation < 0) {
            elevation = elevationService.getElevation(position.getLocation());
        }
        if (elevation >= 0) {
            g2.drawString(elevation + " m", point.getX() + CIRCLE_WIDTH, point.getY());
        }
    }
}
