package talveno.adventure;

/**
 * Told by an {@code Adventure} about changes to itself and its routes.
 */
public interface AdventureChangeListener {

    void routeAdded();

    void routeDeleted();

    void adventureChanged();
}
