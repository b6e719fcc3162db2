/*
 * Ordered list of grid actions. add appends and keeps duplicates, and GridSession replays the list
 * from first to last.
 */
package app.grid.session;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions in the order they were given.
 */
public class ActionList {
    public final List<GridAction> actions = new ArrayList<>();

    public void add(GridAction action) {
        actions.add(action);
    }

    public boolean isEmpty() {
        return actions.isEmpty();
    }
}
