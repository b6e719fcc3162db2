/*
 * Click handler, built on ThrottledClickListener, for the stranger banner's block button, acting
 * on the banner host's chat.
 */
package app.chat.action;

import android.view.View;

import app.sync2.SyncService;
import app.sync.chat.ReleaseTask;
import app.sync.chat.RemoveTask;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.contact.activity.ThrottledClickListener;

public class StrangerBlockListener extends ThrottledClickListener {
    public final StrangerBanner holder;

    public StrangerBlockListener(StrangerBanner holder) {
        this.holder = holder;
    }

    @Override
    public void onClicked(View v) {
        // Runs a task with byte code 61 for the chat through ActivityLauncher, then posts a
        // release task and a remove task to the sync service, in that order.
        ActivityLauncher.runTaskWithRecipients(holder.host.getChatActivity().getActivityId(), (byte) 61, new Token[]{holder.host.chatId}, null);
        SyncService.postNormal("SyncChatHandler.unsubscribeOnline", new ReleaseTask(holder.host.chatId));
        SyncService.postNormal("SyncChatHandler.unsubscribeContact", new RemoveTask(holder.host.chatId));
    }
}
