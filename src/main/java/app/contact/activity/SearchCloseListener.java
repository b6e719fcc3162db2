/*
 * Click handler that closes the search on its ActionToolbar through closeSearch.
 */
package app.contact.activity;

import android.view.View;

public class SearchCloseListener implements View.OnClickListener {
    public final ActionToolbar owner;

    public SearchCloseListener(ActionToolbar actionToolbar) {
        this.owner = actionToolbar;
    }

    @Override
    public void onClick(View v) {
        owner.closeSearch();
    }
}
