/*
 * Finds the text field inside the toolbar's search view by the search_src_text id and asks
 * AndroidUtils to show the soft keyboard for it; findViewById returns null if no such view exists.
 */
package app.contact.activity;

import android.view.View;

import com.lorvalix.R;

import app.ui.AndroidUtils;

public class SearchFocusRunnable implements Runnable {
    public final ActionToolbar owner;

    public SearchFocusRunnable(ActionToolbar actionToolbar) {
        this.owner = actionToolbar;
    }

    @Override
    public void run() {
        View textField = owner.searchView.findViewById(R.id.search_src_text);
        AndroidUtils.showSoftKeyboard(textField);
    }
}
