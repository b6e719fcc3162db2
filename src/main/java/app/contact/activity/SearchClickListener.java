/*
 * Click handler that calls onDismiss on the toolbar's listener when one is set; with no listener
 * the click does nothing.
 */
package app.contact.activity;

import android.view.View;

public class SearchClickListener implements View.OnClickListener {
    public final ActionToolbar owner;

    public SearchClickListener(ActionToolbar actionToolbar) {
        this.owner = actionToolbar;
    }

    @Override
    public void onClick(View v) {
        if (owner.listener != null) {
            owner.listener.onDismiss();
        }
    }
}
