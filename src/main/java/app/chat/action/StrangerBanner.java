/*
 * Binds the stranger banner view. Its accept and block buttons get listeners that hold this banner
 * and reach the host fragment's chat id through it.
 */
package app.chat.action;

import android.view.View;

import contact.ProtocolConstants;
import app.sync2.SyncCentral;

import com.lorvalix.R;

public class StrangerBanner {

    public View root;
    public ChatListFragment host;

    public StrangerBanner(ChatListFragment host, View strangersView) {

        this.host = host;
        this.root = strangersView;

        boolean isMuted = false;

        if (ProtocolConstants.isUserToken(this.host.chatId) && SyncCentral.isMuted(this.host.chatId)) {
            isMuted = true;
        }

        View strangerButtons = strangersView.findViewById(R.id.btn_strangers);
        View upperStrangerButtons = strangerButtons.findViewById(R.id.btn_accept);

        upperStrangerButtons.setOnClickListener(new StrangerAcceptListener(this));

        View lowerStrangerButtons = strangerButtons.findViewById(R.id.btn_block);

        lowerStrangerButtons.setOnClickListener(new StrangerBlockListener(this));

        // The button row is set visible only for a muted user chat; otherwise its visibility is
        // left as the layout defines it.
        if (isMuted) {
            strangerButtons.setVisibility(View.VISIBLE);
        }
    }
}
