/*
 * Opens the name editor from the self profile row on a throttled click. The editor gets an empty
 * string when the saved name is null or empty. Otherwise it gets the text currently shown in the
 * profile's name view, so the prefilled value follows what bind last displayed.
 */
package app.browser.viewholder;

import android.view.View;

import app.contact.activity.ThrottledClickListener;
import app.ui.util.ActivityLauncher;
import app.ui.util.SelfPrefs;
import app.util.TextUtils2;

public class NameClickListener extends ThrottledClickListener {

    public NameClickListener(ProfileViewHolder profileHolder, SelectableAdapter adapter) {
        this.profileHolder = profileHolder;
        holder = adapter;
    }

    public final ProfileViewHolder profileHolder;
    /**
     * Holds the adapter, of which only the host activity is read.
     */
    public final SelectableAdapter holder;

    @Override
    public void onClicked(View v) {
        final SelfPrefs prefs =  ActivityLauncher.getFavoriteCache();
        ActivityLauncher.launchNameEditor(holder.hostActivity, TextUtils2.isNullOrEmpty(prefs.getName()) ? "" : profileHolder.nameText.getText().toString());
    }

}
