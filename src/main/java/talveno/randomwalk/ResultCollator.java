package talveno.randomwalk;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the results of a search and keeps those that pass every condition.
 */
public abstract class ResultCollator<T> {

    public interface Condition<T> {
        boolean accept(T result);
    }

    private final List<Condition<T>> conditions = new ArrayList<>();

    public void addCondition(Condition<T> condition) {
        conditions.add(condition);
    }

    /**
     * Offers one result; it is dropped when a condition rejects it.
     */
    public void add(T result) {
        for (Condition<T> condition : conditions) {
            if (!condition.accept(result)) {
                return;
            }
        }
        collect(result);
    }

    protected abstract void collect(T result);
}
