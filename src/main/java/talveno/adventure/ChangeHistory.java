package talveno.adventure;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.jgrapht.Graph;

import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;

/**
 * ChangeHistory class that retrieves the current historical changes in an adventure.
 */
public class ChangeHistory
{
    /**
     * Used as a stack, with the newest version at the head. Each version holds only the streets
     * its change appended, so the full walk is every version's streets from oldest to newest.
     */
    private Deque<Version> data;
    private Graph<Location, Street> graph;

    /**
     * Constructor for the ChangeHistory class.
     */
    public ChangeHistory(Graph<Location, Street> graph)
    {
        this.graph = graph;
        data = new ArrayDeque<>();
    }

    /**
     * Constructor for the ChangeHistory class.
     */
    public ChangeHistory(ChangeHistory changeHistory)
    {
        // Copies the deque; the Version objects themselves are shared with the source history.
        this.data = new ArrayDeque<>(changeHistory.data);
        this.graph = changeHistory.graph;
    }

    /**
     * Constructor for the ChangeHistory class which reverses the elements of past changes in the ChangeHistory.
     */
    public ChangeHistory(Graph<Location, Street> graph, List<Version> versions)
    {
        this.graph = graph;
        List<Version> versionsCopy = new ArrayList<>(versions);
        // The list arrives oldest first, as getVersions returns it; reversing puts the newest at
        // the head, matching push.
        Collections.reverse(versionsCopy);
        this.data = new ArrayDeque<>(versionsCopy);
    }

    /**
     * Retrieves the current undo description in ChangeHistory.
     */
    public String getCurrentUndoDescription()
    {
        // With one version left, undoing would leave no walk, so no undo description is offered.
        if (data.size() < 2) return null;
        return data.peek().description;
    }

    /**
     * Adds a new version of the walk and a description for any additional change to the walk.
     * Throws an exception if the new section of the walk does not match the previous section.
     */
    public void addVersion(Walk walk, String description)
    {
        List<Street> currentStreets = getStreets(getVersions());
        List<Street> walkStreets = walk.getEdgeList();

        // The new walk must begin with every current street; a walk shorter than the current one
        // makes subList throw IndexOutOfBoundsException.
        List<Street> checkStreets = walkStreets.subList(0, currentStreets.size());
        if (!currentStreets.equals(checkStreets))
        {
            throw new IllegalStateException("New walk does not match current walk. Current=" + currentStreets + ". NewStreets=" + walkStreets );
        }

        List<Street> newStreets = new ArrayList<>(walkStreets.subList(currentStreets.size(), walkStreets.size()));
        // An unchanged walk records no version, so it adds no undo step.
        if (newStreets.isEmpty()) return;

        if (!currentStreets.isEmpty())
        {
            // The first new street must start where the last current street ends, keeping the walk
            // continuous.
            Location previousLastLocation = currentStreets.getLast().getEnd();
            Location nextLocation = newStreets.getFirst().getStart();
            if (!previousLastLocation.equals(nextLocation))
            {
                throw new IllegalStateException("Section start does not match previous section end. Start=" + nextLocation + " PreviousEnd=" + previousLastLocation);
            }
        }

        data.push(new Version(description, newStreets));
    }

    /**
     * Undoes the most recent change in the ChangeHistory.
     * Returns the Walk after the change in ChangeHistory has been undone.
     */
    public Walk undoLatestChange()
    {
        if (data.isEmpty()) return null;

        data.pop();

        Version previous = data.peek();
        // After the pop, the walk is rebuilt from the remaining versions; the result is null when
        // none remain.
        return previous == null? null : compileWalk(getStreets(getVersions()));
    }

    private Walk compileWalk(List<Street> streets)
    {
        double length = 0;
        for(Street street: streets)
        {
            // The walk length is the sum of its edge weights. Example: weights 120.5 and 80 give
            // 200.5.
            length += graph.getEdgeWeight(street);
        }
        return new Walk(graph, streets, null, length);
    }

    /**
     * Retrieves the changes made in the ChangeHistory.
     */
    public List<Version> getVersions()
    {
        // ArrayDeque iterates from the head, newest to oldest; reversing returns the versions
        // oldest first.
        List<Version> versions = new ArrayList<>(data);
        Collections.reverse(versions);
        return versions;
    }

    private List<Street> getStreets(Collection<Version> sections)
    {
        List<Street> result = new ArrayList<>();
        for (Version version: sections)
        {
            result.addAll(version.streets);
        }
        return result;
    }

    /**
     * A single change in the history: a description and the streets added by that change.
     */
    public static class Version
    {
        String description;
        List<Street> streets;

        /**
         * Constructor for the Version class. Sets a new version description with the added streets.
         */
        public Version(String description, List<Street> streets)
        {
            this.description = description;
            // Copied so later changes to the caller's list do not alter this version.
            this.streets = new ArrayList<>(streets);
        }

        /**
         * Returns the description of the current version.
         */
        public String getDescription()
        {
            return description;
        }

        /**
         * Returns a list of streets changed in the Version class.
         */
        public List<Street> getStreets()
        {
            return Collections.unmodifiableList(streets);
        }
    }
}
