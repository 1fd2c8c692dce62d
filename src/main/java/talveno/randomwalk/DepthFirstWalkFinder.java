package talveno.randomwalk;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.jgrapht.Graph;

import talveno.osm.Coordinate;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;

/**
 * Finds every walk from the start to the finish, depth first, that uses no street twice and whose
 * length (the sum of the streets' lengths) lies between the minimum and the maximum. At each
 * location the streets are tried in random order, those walked (either way) fewer than threshold
 * times in the history first. A branch is given up once even a straight line back to the finish
 * would make the walk too long.
 */
public class DepthFirstWalkFinder implements WalkFinder {
    private final Location start;
    private final Location finish;
    private final Graph<Location, Street> graph;
    private final Map<Segment, Integer> history;
    private final int threshold;
    private final Random random = new Random();

    public DepthFirstWalkFinder(Location start, Location finish, Graph<Location, Street> graph, Map<Segment, Integer> history,
                                int threshold) {
        this.start = start;
        this.finish = finish;
        this.graph = graph;
        this.history = history;
        this.threshold = threshold;
    }

    /**
     * The vertex closest to the coordinate, null for an empty graph.
     */
    public static Location findNearestLocation(Graph<Location, Street> graph, Coordinate coordinate) {
        Location result = null;
        double nearest = Double.MAX_VALUE;
        for (Location location : graph.vertexSet()) {
            double distance = location.distance(coordinate);
            if (distance < nearest) {
                nearest = distance;
                result = location;
            }
        }
        return result;
    }

    @Override
    public void getWalks(int minLength, int maxLength, ResultCollator<Walk> collator) {
        // A start left out of the graph, as on a private street, has no walks.
        if (!graph.containsVertex(start)) {
            return;
        }
        List<Street> streets = new ArrayList<>();
        List<Location> locations = new ArrayList<>(List.of(start));
        List<Double> lengths = new ArrayList<>(List.of(0.0));
        Set<Street> used = new HashSet<>();
        // One iterator over the streets still to try per location of the current walk.
        Deque<Iterator<Street>> choices = new ArrayDeque<>();
        choices.push(getStreetsInOrder(start));
        while (!choices.isEmpty() && !isStopped()) {
            Iterator<Street> choice = choices.peek();
            if (!choice.hasNext()) {
                choices.pop();
                if (!streets.isEmpty()) {
                    used.remove(streets.removeLast());
                    locations.removeLast();
                    lengths.removeLast();
                }
                continue;
            }
            Street street = choice.next();
            Location end = graph.getEdgeTarget(street);
            double length = lengths.getLast() + street.getLengthInMetres();
            if (used.contains(street) || length + end.distance(finish) > maxLength) {
                continue;
            }
            streets.add(street);
            locations.add(end);
            lengths.add(length);
            used.add(street);
            if (end == finish && length >= minLength) {
                collator.add(new Walk(graph, streets, new ArrayList<>(locations), length));
            }
            choices.push(getStreetsInOrder(end));
        }
    }

    /**
     * False: the search runs until every walk has been tried.
     */
    protected boolean isStopped() {
        return false;
    }

    private Iterator<Street> getStreetsInOrder(Location location) {
        List<Street> result = new ArrayList<>(graph.outgoingEdgesOf(location));
        Collections.shuffle(result, random);
        result.sort(Comparator.comparing(this::isWalked));
        return result.iterator();
    }

    /**
     * Walked in either direction at least threshold times.
     */
    private boolean isWalked(Street street) {
        String startID = street.getStart().getOpenStreetMapID();
        String endID = street.getEnd().getOpenStreetMapID();
        return history.getOrDefault(new Segment(street.getId(), startID, endID), 0)
                + history.getOrDefault(new Segment(street.getId(), endID, startID), 0) >= threshold;
    }
}
