/*
 * List row that shows whether a conversation's notifications are muted. The icon is set from
 * muteConfigCentral when the row is built. Tapping the row opens the mute dialog with a MuteAction
 * whose onApplied calls updateIcon again, so the icon is re-read once that action is applied.
 */
package app.contact.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorvalix.R;

import app.token.Token;
import app.ui.AndroidUtils;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;

public class MuteItemViewHolder extends SelectableViewHolder implements View.OnClickListener {
    public Token conversation;
    public ImageView icon;

    public MuteItemViewHolder(ViewGroup itemsParent, SelectableAdapter adapter, Token conversation) {
        super(AndroidUtils.inflateLayout(itemsParent, R.layout.list_item_mute_notifications), adapter);
        this.conversation = conversation;

        RelativeLayout muteButton = (RelativeLayout) itemView.findViewById(R.id.mute_item);
        this.icon = (ImageView) itemView.findViewById(R.id.mute_button_icon);
        // The listener is set on the whole row view, not on the mute_item layout found above.
        itemView.setOnClickListener(this);

        updateIcon();
    }

    public void updateIcon() {
        SyncService appHandler = SyncService.INSTANCE;
        // The mute state is read fresh on every call, so calling this after a change is enough to
        // update the icon.
        boolean isMuted = appHandler.muteConfigCentral.isMuted(conversation);
        icon.setImageDrawable(isMuted
                ? SyncService.getResources().getDrawable(R.drawable.ic_notifications_sound_off)
                : SyncService.getResources().getDrawable(R.drawable.ic_notifications_sound_active));
    }

    @Override
    public void onClick(View v) {
        ActivityLauncher.showMuteDialog(host.hostActivity, conversation, new MuteAction(null) {
            @Override
            public void onApplied() {
                updateIcon();
            }
        });
    }

}
