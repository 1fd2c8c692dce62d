package talveno.adventure;

/**
 * A feature of the planner that hooks itself into the running application through the API: menu
 * items, tabs, map painters, map actions and event subscriptions.
 */
public interface AdventurePlugin {
    void registerPlugin(API api);
}
