/*
 * Passes search text from the toolbar's SearchView to the toolbar's target, showing the close
 * button only while there is text. Each change and each submit reaches the target through
 * notifyQuery. A submit also clears focus from the search view.
 */
package app.contact.activity;

import android.support.v7.widget.SearchView;

public class SearchQueryListener implements SearchView.OnQueryTextListener {
    public final ActionToolbar owner;

    public SearchQueryListener(ActionToolbar actionToolbar) {
        this.owner = actionToolbar;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // if the query is empty don't display the search close button
        if (query.length() > 0) {
            ActionToolbar.updateSearchCloseButton(owner, true);
        } else {
            ActionToolbar.updateSearchCloseButton(owner, false);
        }
        notifyQuery(query);
        // Returning true tells SearchView that the event was handled.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        notifyQuery(query);
        owner.searchView.clearFocus();
        return true;
    }

    public void notifyQuery(String query) {
        // Targets that don't implement SearchListener are skipped without error.
        if (owner.target instanceof ActionToolbar.SearchListener) {
            ActionToolbar.SearchListener sl = (ActionToolbar.SearchListener) owner.target;
            sl.onSearchQueryChanged(query);
        }
    }
}
