/*
 * Click handler, built on ThrottledClickListener, for the stranger banner's accept button; it
 * updates the chat state for the banner host's chat.
 */
package app.chat.action;

import android.view.View;

import app.contact.activity.ThrottledClickListener;

public class StrangerAcceptListener extends ThrottledClickListener {
    public final StrangerBanner holder;

    public StrangerAcceptListener(StrangerBanner holder) {
        this.holder = holder;
    }

    @Override
    public void onClicked(View v) {
        holder.host.getChatActivity().updateChatState(holder.host.chatId);
    }

}
