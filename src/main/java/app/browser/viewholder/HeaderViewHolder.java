/*
 * Holds the views of a contact header row: the photo, camera badge, presence marker, the name,
 * status, about and presence texts, and a progress bar each for name, status and photo. Besides
 * the views, it carries mutable state that binding code fills in: the contact token, the data
 * source and the menu labels. The click listeners in this package keep a reference to the holder
 * and read that state when clicked, so it must be set before they fire. showMenu builds the photo
 * action dialog from menuItems and routes picks by position through DialogMenuListener.
 */
package app.browser.viewholder;

import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.browser.single.BrowserSingle;

import app.sync.model.SyncItem;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

public class HeaderViewHolder extends SelectableViewHolder {

    public HeaderViewHolder(ViewGroup parent, SelectableAdapter adapter) {
        // The layout must be inflated first, because the lookups below read ids from this header
        // layout.
        super(AndroidUtils.inflateLayout(parent, R.layout.base_list_item_browser_header), adapter);
        profilePhoto =               itemView.findViewById(R.id.profilePhoto);
        cameraView =              itemView.findViewById(R.id.camera);
        presenceMarkerView =              itemView.findViewById(R.id.markerPresence);
        statusText =                itemView.findViewById(R.id.textStatus);
        nameText =                   itemView.findViewById(R.id.textName);
        statusLabel =                    itemView.findViewById(R.id.labelStatus);
        aboutText =                   itemView.findViewById(R.id.textAbout);
        presenceText =                   itemView.findViewById(R.id.textPresence);
        nameProgress = itemView.findViewById(R.id.progressBarForName);
        statusProgress = itemView.findViewById(R.id.progressBarForStatus);
        photoProgress = itemView.findViewById(R.id.progressBarForPhoto);
        titleContainer = itemView.findViewById(R.id.titleContainer);
        statusContainer = itemView.findViewById(R.id.statusContainer);
        // Only the status and about texts get locale-based direction; the name and presence texts
        // keep the layout's setting.
        AndroidUtils.setLocaleTextDirection(statusText);
        AndroidUtils.setLocaleTextDirection(aboutText);
        // The touch listener only dims the photo while it is pressed and does not consume events,
        // so a click listener on the photo still fires.
        profilePhoto.setOnTouchListener(new HighlightTouchListener(this));
    }

    public final ImageView profilePhoto;
    public final ImageView cameraView;
    public final ImageView presenceMarkerView;
    public final EmojiTextView nameText;
    public final EmojiTextView statusText;
    public final TextView statusLabel;
    public final EmojiTextView aboutText;
    public final EmojiTextView presenceText;
    public final ProgressBar nameProgress;
    public final ProgressBar statusProgress;
    public final ProgressBar photoProgress;
    /**
     * These two containers are not final, unlike the views above, so they can be reassigned after
     * construction.
     */
    public LinearLayout titleContainer;
    public LinearLayout statusContainer;
    /**
     * Stays null until binding code sets it, and is read by the photo, menu and share listeners.
     */
    public Token contact;
    public SyncItem dataSource;
    /**
     * Holds the photo menu labels, whose order must follow the 0, 1 and 2 cases that
     * DialogMenuListener handles.
     */
    public  String[] menuItems;

    /**
     * Shows a titled list dialog on the host activity. menuItems is passed unchecked, so it must
     * be set before this is called.
     */
    public static void showMenu(final HeaderViewHolder owner) {
        AppCompatActivity activity = owner.host.hostActivity;
        ActivityLauncher.showItemsDialog(activity, activity.getResources().getString(R.string.str_choose_an_action), owner.menuItems, new DialogMenuListener(owner));
    }

    /**
     * Returns true only when the host activity is a BrowserSingle.
     */
    public final boolean isBrowserSingle() {
        if (this.host.hostActivity instanceof BrowserSingle) {
            return true;
        }
        return false;
    }

}
