/*
 * Opens the info screen for a conversation token when run. It fetches the conversation's messages
 * from the shared SyncService and picks the screen class with screenFor. It then packs the token,
 * the messages and the flags into an Intent and hands that Intent, with the chat id, to the load
 * tracker's broadcastStartActivity.
 */
package app.contact.activity;

import android.content.Intent;

import com.lorvalix.view.browser.channel.BrowserChannel;
import com.lorvalix.view.browser.facet.BrowserFacet;
import com.lorvalix.view.browser.group.BrowserGroup;
import com.lorvalix.view.browser.single.BrowserSingle;

import java.io.Serializable;
import java.util.List;

import contact.ProtocolConstants;
import app.token.Token;
import app.media.SerializableItem;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;

public final class BrowserLauncher implements Runnable {
    public final Token conversation;
    public final boolean fromChat;
    public final long chatId;

    public BrowserLauncher(Token conversation, boolean fromChat, long chatId) {
        this.conversation = conversation;
        this.fromChat = fromChat;
        this.chatId = chatId;
    }

    /**
     * The info screen for the conversation's kind. The checks run in order, and anything that is
     * not single, channel or facet opens the group browser.
     */
    public static Class screenFor(Token conversation) {
        if (ProtocolConstants.isUserToken(conversation)) {
            return BrowserSingle.class;
        } else if (ProtocolConstants.isChannelToken(conversation)) {
            return BrowserChannel.class;
        } else if (ProtocolConstants.isFacetToken(conversation)) {
            return BrowserFacet.class;
        }
        return BrowserGroup.class;
    }

    @Override
    public void run() {
        SyncService appHandler = SyncService.INSTANCE;
        List<SerializableItem> stripItems = appHandler.messages.getMessagesForContact(conversation);
        Class klass = screenFor(conversation);
        Intent i = new Intent();
        ActivityLauncher.putEncodedUserExtra(i, "ContactId", conversation);
        // The message list goes in as a Serializable extra, so the list returned by
        // getMessagesForContact must be Serializable or this cast throws ClassCastException.
        i.putExtra("MediaStrip", (Serializable) stripItems);
        i.putExtra("fromChat", fromChat);
        i.putExtra("IgnoreCallerId", true);
        appHandler.loadTracker.broadcastStartActivity(chatId, klass, i, -1);
    }
}
