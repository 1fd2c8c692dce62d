package talveno.adventure.persistence;

import com.google.common.eventbus.Subscribe;

import talveno.adventure.events.AdventureChangedEvent;
import talveno.adventure.events.NewAdventureEvent;
import talveno.adventure.events.SaveFileChangedEvent;

/**
 * Tracks whether the current adventure has changes that are not saved yet. A change marks it
 * modified; saving, loading or starting a new adventure clears the mark.
 */
public class UnsavedDataTracker {

    private volatile boolean adventureModified;

    @Subscribe
    public void handleAdventureChanged(AdventureChangedEvent event) {
        adventureModified = true;
    }

    @Subscribe
    public void handleSaveFileChanged(SaveFileChangedEvent event) {
        adventureModified = false;
    }

    @Subscribe
    public void handleNewAdventure(NewAdventureEvent event) {
        adventureModified = false;
    }

    public boolean isAdventureModified() {
        return adventureModified;
    }
}
