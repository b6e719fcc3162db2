/*
 * Handles the chat screen's options menu, context menu and title-driven intents. handleItemId
 * dispatches menu item ids against the chat id the activity reports at that moment, returning true
 * for handled ids and false for any other. The context menu offers a single mute or unmute entry.
 * handleIntent maps a menu title to the clear, info, exit or delete dialogs for a chat id carried
 * in the intent. The activity's pending-message store decides whether the home button clears the
 * selection or navigates up.
 */
package app.chat.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NavUtils;
import android.view.ContextMenu;
import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.BaseMenuHandler;
import app.contact.activity.CallbackMuteAction;
import app.contact.activity.Completion;
import app.contact.activity.MuteMenuItemListener;
import app.sync.model.SyncItem;
import app.sync2.ClearAndFlushTask;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import com.lorvalix.R;
import com.lorvalix.view.chat.ChatActivity;
import contact.ProtocolConstants;

public class ChatMenu
extends BaseMenuHandler<ChatActivity> {
    public ChatMenu(ChatActivity chatActivity) {
        super(chatActivity, R.menu.chat_activity);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // The label follows the chat's current mute state, reading unmute for a muted chat and
        // mute otherwise; the listener receives the same chat id used for that check.
        Token syncId = this.activity.getCurrentChatId();
        ActionBarActivityBase activityBase = this.activity;
        contextMenu.add(SyncService.INSTANCE.muteConfigCentral.isMuted(syncId) ? SyncService.getResources().getString(R.string.str_unmute) : SyncService.getResources().getString(R.string.str_mute))
                .setOnMenuItemClickListener(new MuteMenuItemListener(activityBase, syncId));
    }

    @Override
    public boolean handleIntent(Intent intent, CharSequence charSequence) {
        // The chat id comes from the intent's SyncId extra, not from the activity, so the dialogs
        // target the chat the intent names.
        Token syncId = ActivityLauncher.pollIdFromString(intent.getStringExtra("SyncId"));
        SyncItem syncItem = SyncCentral.getChatHandler(syncId);
        // Type-three ids and ids without a chat handler return false; every other path returns
        // true, even when no title matches.
        if (ProtocolConstants.hasTypeThree(syncId) || syncItem == null) {
            return false;
        }
        if (this.matchesString(charSequence, R.string.str_clear_chat)) {
            SyncCentral.showClearChatDialog(this.activity, syncId);
        } else if (this.matchesString(charSequence, R.string.str_view_info)) {
            ActivityLauncher.launchBrowserContact(this.activity, syncId);
        } else if (!this.matchesString(charSequence, R.string.str_exit_group) && !this.matchesString(charSequence, R.string.str_exit_channel) && !this.matchesString(charSequence, R.string.str_exit_exchange)) {
            if (this.matchesString(charSequence, R.string.str_delete_group) || this.matchesString(charSequence, R.string.str_delete_channel) || this.matchesString(charSequence, R.string.str_delete_exchange)) {
                SyncCentral.showExitOrDeleteDialog(this.activity, false, syncId);
            }
        } else {
            SyncCentral.showExitOrDeleteDialog(this.activity, true, syncId);
        }
        return true;
    }

    @Override
    public boolean handleItemId(int n) {
        PendingMessages pendingMessages = this.activity.getDraftStore();
        switch (n) {
            case android.R.id.home: {
                // While any messages are selected for this chat, home only clears that selection
                // and stays on screen; navigating up needs a count of zero.
                if (pendingMessages.count(this.activity.getCurrentChatId()) > 0) {
                    this.activity.clearDraft();
                } else {
                    this.activity.getInputPanel().hide(true);
                    Activity activity = this.activity;
                    Intent intent = NavUtils.getParentActivityIntent(activity);
                    // A null parent intent means the manifest declares no parent activity, so
                    // navigation cannot proceed and the error names the activity class.
                    if (intent == null) {
                        throw new IllegalArgumentException(new StringBuilder("Activity ").append(activity.getClass().getSimpleName()).append(" does not have a parent activity name specified.").append(" (Did you forget to add the android.support.PARENT_ACTIVITY <meta-data> ").append(" element in your manifest?)").toString());
                    }
                    // API 16+ has navigateUpTo. Older releases emulate it by starting the parent
                    // with FLAG_ACTIVITY_CLEAR_TOP and finishing this activity.
                    if (Build.VERSION.SDK_INT >= 16) {
                        activity.navigateUpTo(intent);
                    } else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                }
                return true;
            }
            case R.id.menu_block_online: {
                // The flag argument negates the current snoozed state, so each tap requests the
                // opposite of what SyncCentral reports now.
                this.setBlockFlag((byte)62, !SyncCentral.isSnoozed(this.activity.getCurrentChatId()));
                return true;
            }
            case R.id.menu_block_user: {
                // Same toggle pattern as above, driven by the pinned state.
                this.setBlockFlag((byte)61, !SyncCentral.isPinned(this.activity.getCurrentChatId()));
                return true;
            }
            case R.id.menu_clear_chat: {
                SyncCentral.showClearChatDialog(this.activity, this.activity.getCurrentChatId());
                return true;
            }
            case R.id.menu_debug: {
                SyncCentral.sendDebugReport();
                this.activity.showToastRes(R.string.str_thanks);
                return true;
            }
            case R.id.menu_muteUnmute: {
                ActionBarActivityBase chatActivity = this.activity;
                Token syncId = this.activity.getCurrentChatId();
                Completion completion = new Completion() {

                    @Override
                    public void onComplete() {
                        // The refresh reads the activity's current chat id when the mute dialog
                        // completes, not the syncId captured above.
                        ChatMenu.this.activity.getChatFragment(ChatMenu.this.activity.getCurrentChatId()).refreshList();
                    }
                };
                ActivityLauncher.showMuteDialog(chatActivity, syncId, new CallbackMuteAction(completion));
                return true;
            }
            case R.id.menu_reconnect: {
                AppLogger.isEnabled();
                AppLogger.logInfo("SyncCentral.reconnectNetwork");
                SyncService.postNormal("SyncCentral.reconnectNetwork", new ClearAndFlushTask());
                return true;
            }
            case R.id.menu_retry_message: {
                SyncCentral.sendUnsentMessages();
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Sends the byte flag for the current chat through runTaskWithRecipients. When bl is true the
     * chat id goes into the recipient array and the last argument is null. When bl is false the
     * array is null and the chat id is passed as the last argument instead.
     */
    public final void setBlockFlag(byte by, boolean bl) {
        if (bl) {
            ActivityLauncher.runTaskWithRecipients(this.activity.getActivityId(), by, new Token[]{this.activity.getCurrentChatId()}, null);
        } else {
            ActivityLauncher.runTaskWithRecipients(this.activity.getActivityId(), by, null, this.activity.getCurrentChatId());
        }
    }

    @Override
    public boolean handleTitle(CharSequence charSequence) {
        return false;
    }
}
