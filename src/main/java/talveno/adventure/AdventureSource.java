package talveno.adventure;

import com.google.common.eventbus.EventBus;

import talveno.adventure.client.RouteTablePanel;
import talveno.adventure.events.AdventureChangedEvent;
import talveno.adventure.events.RouteAddedEvent;
import talveno.adventure.events.RouteDeletedEvent;

/**
 * Holds the current adventure and posts its changes on the event bus. The current route and the
 * edit mode come from the route table panel.
 */
public class AdventureSource {

    private final EventBus eventBus;
    private volatile Adventure adventure;
    private RouteTablePanel routeTablePanel;

    public AdventureSource(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public Adventure getAdventure() {
        return adventure;
    }

    /**
     * Makes the adventure current. Its changes are posted while it stays current.
     */
    public void setAdventure(Adventure adventure) {
        this.adventure = adventure;
        adventure.addAdventureChangeListener(new AdventureChangeListener() {
            @Override
            public void routeAdded() {
                if (AdventureSource.this.adventure == adventure) eventBus.post(new RouteAddedEvent());
            }

            @Override
            public void routeDeleted() {
                if (AdventureSource.this.adventure == adventure) eventBus.post(new RouteDeletedEvent());
            }

            @Override
            public void adventureChanged() {
                if (AdventureSource.this.adventure == adventure) eventBus.post(new AdventureChangedEvent());
            }
        });
    }

    public void setRouteTablePanel(RouteTablePanel routeTablePanel) {
        this.routeTablePanel = routeTablePanel;
    }

    /**
     * The route selected in the route table; null when there is none.
     */
    public Route getCurrentRoute() {
        return routeTablePanel == null ? null : routeTablePanel.getRouteTable().getSelectedRoute();
    }

    public boolean isInEditMode() {
        return routeTablePanel != null && routeTablePanel.isInEditMode();
    }
}
