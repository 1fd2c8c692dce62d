/*
 * Builds a JFreeChart area chart of elevation along a walk, with the x axis as distance in km,
 * hour of day or elapsed hours. getElevationChart picks an elevation service with
 * chooseElevationService. It then walks every location of every street, collecting x/elevation
 * points into one XYSeries while tracking the minimum and maximum elevation. Finally it plots the
 * series, sets the y range with createYAxis and overlays route-section pointers and boxes through
 * addRouteSectionLabels. The two parse methods turn location time tags into x values kept at 1000
 * times their plotted size, so every chart type shares the same divide-by-1000 step.
 */
package talveno.adventure.client;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYBoxAnnotation;
import org.jfree.chart.annotations.XYPointerAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import talveno.adventure.RouteSection;
import talveno.adventure.RouteSectionGenerator;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.elevation.ElevationService;

class ElevationChart {
    /**
     * Indexed by series position in getElevationChart; with four entries, at most four series can
     * get a colour.
     */
    private static final List<Color> ELEVATION_COLOURS = Arrays.asList(Color.BLUE, Color.MAGENTA, Color.ORANGE, Color.GREEN);
    private static final int YAXIS_PADDING_PERCENTAGE = 15;
    private static final float ROUTE_SECTION_FONT_SIZE = 11.0f;

    /**
     * Selects what the x axis measures in getElevationChart; the label text becomes the chart's
     * domain axis label.
     */
    enum ChartType {
        DISTANCE("Distance from Start (km)"),
        TIME("Hour of Day"),
        ELAPSED("Time from Start (hrs)")
        ;
        private final String xAxisLabel;

        ChartType(String xAxisLabel) {
            this.xAxisLabel = xAxisLabel;
        }
    }


    /**
     * Throws if the walk has no streets or no services are passed. Each location's elevation comes
     * from the location itself when non-negative, otherwise from the chosen service, otherwise
     * from the second passed service; points with no known elevation are left out of the series.
     */
    public static JFreeChart getElevationChart(Walk walk, String chartTitle, ChartType chartType, ElevationService... elevationServices) {
        List<Street> routeStreets = walk.getEdgeList();
        ElevationService elevationService = chooseElevationService(elevationServices, walk);

        Street firstStreet = routeStreets.get(0);
        double totalDistance = 0;
        // Seeds both extremes with the start elevation from the chosen service, so the y range
        // always includes it, even when it is negative.
        int startElevation = elevationService.getElevation(firstStreet.getStart());
        int maximumElevation = startElevation;
        int minimumElevation = startElevation;
        Location lastLocation = firstStreet.getStart();

        // Only the chosen service is plotted, so the series list holds a single series titled with
        // chartTitle.
        ElevationService[] displayedElevationServices = {elevationService};
        List<XYSeries> xySeriesList = createXYSeries(chartTitle, displayedElevationServices);

        for (Street street : routeStreets) {
            for (Location location : street.getAllLocations()) {
                // Distance is accumulated in every mode but is only kept as the x value for
                // DISTANCE; the other modes overwrite it below.
                double newDistance = location.distance(lastLocation);
                totalDistance += newDistance;

                if (chartType == ChartType.TIME) {
                    String timeString = location.getTagValue("localTime");
                    // Locations without a localTime tag are skipped, and lastLocation is not
                    // updated for them.
                    if (timeString==null) continue;
                    // For example, "14:30:15" gives 14504.2 here, plotted as 14.504 hours.
                    totalDistance = parseHourOfDayString(timeString);
                } else if (chartType == ChartType.ELAPSED) {
                    String elapsedTimeString = location.getTagValue("elapsedTime");
                    long timeInSeconds = parseElapsedTimeString(elapsedTimeString);
                    if (timeInSeconds <0) continue;
                    // For example, "12:05 mins" is 725 s, giving 201.39 here and 0.201 hours on
                    // the axis.
                    totalDistance = ((double)timeInSeconds / 3600.0d) * 1000.0d;
                }

                for (int i = 0; i < displayedElevationServices.length; i++) {
                    ElevationService usedElevationService = displayedElevationServices[i];
                    int elevation = location.getElevation();
                    if (elevation<0) {
                        elevation = usedElevationService.getElevation(location);

                        // use alternative elevation service
                        if (elevation < 0 && displayedElevationServices.length==1 && elevationServices.length>1){
                            // Only reached when a single service is displayed and more than one
                            // was passed; the second passed service is asked whichever one was
                            // chosen.
                            elevation = elevationServices[1].getElevation(location);
                        }
                    }

                    if (elevation>=0) {
                        XYSeries xyseries = xySeriesList.get(i);
                        // Dividing by 1000 turns the scaled total into the plotted unit: km for
                        // DISTANCE, hours for TIME and ELAPSED.
                        xyseries.add(totalDistance / 1000, elevation);

                        minimumElevation = Math.min(minimumElevation, elevation);
                        maximumElevation = Math.max(maximumElevation, elevation);
                    }
                }
                lastLocation = location;
            }
        }
        // add final elevation, unless it is unknown like the points left out above
        if (lastLocation.getElevation() >= 0) {
            // Adds to series 0 at the last x value, using only the location's stored elevation
            // rather than a service lookup.
            xySeriesList.get(0).add(totalDistance /1000, lastLocation.getElevation());
        }

        // add data series
        XYDataset firstDataset = new XYSeriesCollection(xySeriesList.get(0));
        // The empty title and cleared subtitles leave no title or legend, since JFreeChart holds
        // the legend as a subtitle.
        JFreeChart chart = ChartFactory.createXYAreaChart("", chartType.xAxisLabel, "Elevation (m)", firstDataset);
        chart.clearSubtitles();

        XYPlot xyPlot = chart.getXYPlot();
        // Replaces dataset 0 with an equal collection and gives each series its own area renderer,
        // coloured by its index.
        for (int i = 0; i < xySeriesList.size(); i++) {
            XYDataset dataset = new XYSeriesCollection(xySeriesList.get(i));
            xyPlot.setDataset(i, dataset);
            XYItemRenderer renderer = new XYAreaRenderer();
            renderer.setSeriesPaint(0, ELEVATION_COLOURS.get(i));
            xyPlot.setRenderer(i, renderer);
        }

        createYAxis(maximumElevation, minimumElevation, xyPlot);

        // Create labels for the individual route sections
        RouteSectionGenerator routeSectionGenerator = new RouteSectionGenerator();
        List<RouteSection> routeSections = routeSectionGenerator.getRouteSections(routeStreets);
        addRouteSectionLabels(routeSections, maximumElevation, minimumElevation, xyPlot);

        return chart;
    }

    /**
     * Expects "M:SS", optionally followed by " mins". Returns -1 for null or when there is not
     * exactly one colon; Integer.parseInt throws on non-numeric fields.
     */
    static long parseElapsedTimeString(String elapsedTimeString) {
        if (elapsedTimeString==null)
            return -1;
        elapsedTimeString = elapsedTimeString.replace(" mins","");
        String[] fields = elapsedTimeString.split(":");
        if (fields.length != 2)
            return -1;
        int minutes = Integer.parseInt(fields[0]);
        int seconds = Integer.parseInt(fields[1]);
        return minutes*60L + seconds;
    }

    /**
     * Reads fixed positions 0-1, 3-4 and 6-7 as hours, minutes and seconds, ignoring the
     * separators, so strings shorter than eight characters throw. The result is fractional hours
     * times 1000.
     */
    static double parseHourOfDayString(String timeString) {
        double hour = Integer.parseInt(timeString.substring(0, 2));
        double minutes = Integer.parseInt(timeString.substring(3, 5));
        double seconds = Integer.parseInt(timeString.substring(6, 8));
        double hourSeconds = (minutes * 60) + seconds;
        return (hour + hourSeconds / 3600) * 1000;
    }

    /**
     * Returns the first service that knows the start vertex's elevation, falling back to the first
     * service; an empty array throws.
     */
    private static ElevationService chooseElevationService(ElevationService[] elevationServices, Walk walk) {
        Location location = walk.getStartVertex();
        for (ElevationService elevationService : elevationServices) {
            if (elevationService.getElevation(location) >= 0)
                return elevationService;
        }
        return elevationServices[0];
    }

    private static List<XYSeries> createXYSeries(String chartTitle, ElevationService[] elevationServices) {
        List<XYSeries> xySeriesList = new ArrayList<XYSeries>();
        for (ElevationService elevationService : elevationServices) {
            // With a single service the series is named after chartTitle, otherwise after each
            // service's name.
            String actualChartTitle = elevationServices.length > 1 ? elevationService.getName() : chartTitle;
            XYSeries xyseries = new XYSeries(actualChartTitle);
            xySeriesList.add(xyseries);
        }
        return xySeriesList;
    }

    /**
     * The lower bound is the minimum, and the top gets 15% of the range as headroom; for example,
     * min 100 and max 300 give an axis from 100 to 330.
     */
    private static void createYAxis(int maximumElevation, int minimumElevation, XYPlot xyPlot) {
        ValueAxis rangeAxis = xyPlot.getRangeAxis();
        rangeAxis.setLowerBound(minimumElevation);
        rangeAxis.setUpperBound(maximumElevation + ((maximumElevation-minimumElevation) * (double) YAXIS_PADDING_PERCENTAGE)/100.0);
    }

    private static void addRouteSectionLabels(List<RouteSection> roadSections, int maximumElevation, int minimumElevation, XYPlot xyPlot) {
        // Adds a bold text annotation with empty text at x 2, placed 5 below the maximum
        // elevation.
        XYTextAnnotation elevationLabel = new XYTextAnnotation("", 2, maximumElevation-5);
        elevationLabel.setFont(elevationLabel.getFont().deriveFont(Font.BOLD, ROUTE_SECTION_FONT_SIZE));
        xyPlot.addAnnotation(elevationLabel);

        for (RouteSection roadSection : roadSections) {
            // The pointer sits at the section's distance midpoint and at the mean of its start and
            // end elevation, with its arrow at angle -π/4.
            XYAnnotation pointer = new XYPointerAnnotation(roadSection.label, roadSection.startDistance + ((roadSection.endDistance - roadSection.startDistance) / 2.0), (roadSection.startElevation + roadSection.endElevation) / 2.0, -Math.PI/4);
            // The box spans the section's distances, rising from the axis minimum to the section's
            // minimum elevation but at least 8% of the range above the axis minimum. The
            // percentage uses integer division, so min 100 and max 300 give a box at least up to
            // 116.
            XYAnnotation annotation = new XYBoxAnnotation(roadSection.startDistance, minimumElevation, roadSection.endDistance, Math.max(roadSection.minimumElevation, minimumElevation + ((maximumElevation-minimumElevation)*8)/100));
            xyPlot.addAnnotation(pointer);
            xyPlot.addAnnotation(annotation);
        }
    }

}
