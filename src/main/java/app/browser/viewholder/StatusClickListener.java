package app.browser.viewholder;

import android.view.View;

import app.contact.activity.ThrottledClickListener;
import app.ui.util.ActivityLauncher;

/**
 * Opens the status editor on click; the profile holder argument is not kept.
 */
public class StatusClickListener extends ThrottledClickListener {

    public StatusClickListener(ProfileViewHolder profileHolder, SelectableAdapter adapter) {
        holder = adapter;
    }

    public final SelectableAdapter holder;

    @Override
    public void onClicked(View v) {
        ActivityLauncher.openStatusEditor(holder.hostActivity);
    }

}
