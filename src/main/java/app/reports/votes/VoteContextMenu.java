/*
 * Adds a send-message entry to the context menu of a vote list and opens a chat when that entry is
 * chosen. onCreateContextMenu takes the token of the first selected item, encodes it into an
 * intent under ContactId and attaches that intent to the menu item. handleIntent decodes the token
 * again and, when the title matches the entry, opens the chat.
 */
package app.reports.votes;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import app.browser.viewholder.SelectableAdapter;
import app.contact.activity.BaseMenuHandler;
import app.library.tree.ItemSet;
import app.library.tree.SourceItem;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.browser.reports.votes.BrowserPollVotes;

public class VoteContextMenu extends BaseMenuHandler<BrowserPollVotes> {
    public VoteContextMenu(BrowserPollVotes activity) {
        super(activity, null);
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo
            menuInfo) {
        RecyclerView listView = (RecyclerView) v;
        SelectableAdapter adapter = ((SelectableAdapter) listView.getAdapter());
        ItemSet selection = adapter.selection;
        // With nothing selected, no entries are added.
        if (selection.size() > 0) {
            // Only the first item of the selection is used, even when several items are selected.
            Token pollId = ((SourceItem) selection.first()).source;
            Token userId = ActivityLauncher.getSingleUserId();
            boolean canChat = !SyncService.INSTANCE.visibilityFacade.accessChecker.isBlocked(pollId);
            Intent intent = new Intent();
            // no chat entry for the current user or for contacts that can't be messaged
            if (!Token.equalsNullSafe(userId, pollId) && canChat) {
                ActivityLauncher.putEncodedUserExtra(intent, "ContactId",
                        pollId);
                menu.setHeaderTitle(SyncCentral.getDisplayLabel(pollId));
                menu.add(R.string.str_send_message).setIntent(intent);
            }
        }
    }
    @Override
    public boolean handleIntent(Intent intent, CharSequence title) {
        Token pollId = ActivityLauncher.pollIdFromString(intent.getStringExtra("ContactId"));
        // Without a token the method returns false, so the intent is left unclaimed.
        if (pollId != null) {
            if (matchesString(title, R.string.str_send_message)) {
                SyncCentral.checkStranger(pollId);
                ActivityLauncher.openChat(activity, pollId, false, false);
            }
            // Any intent carrying a token is claimed, even when the title matches no entry.
            return true;
        }
        return false;
    }
}
