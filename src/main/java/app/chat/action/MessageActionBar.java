/*
 * Drives the chat screen's header bar and its menu actions. A MagicBarController subclass handles
 * every menu id in onMenuAction. Three binders switch the header between modes: bindMessage shows
 * the poll summary for a poll token, updateMenuItems turns the bar into a selection bar fitted to
 * the messages held in the activity's draft store, and bindPreview restores the plain toolbar with
 * title and avatar. Several menu handlers act on the same draft-store selection for the current
 * chat and then clear it, so the user's selection decides both what the bar offers and what an
 * action works on.
 */
package app.chat.action;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import app.sync2.CopyMessagesTask;
import app.sync2.SyncCentral;
import app.sync2.DeleteEverywhereTask;
import app.sync2.SyncService;
import app.sync.task.TogglePinTask;
import app.chat.store.ChatMessage;
import app.chat.store.DbMessageCentral;
import app.enterprise.EnterpriseFacet;
import app.contact.activity.CallbackMuteAction;
import app.contact.activity.Completion;
import app.contact.activity.ActionToolbar;
import app.contact.activity.ConversationLoadTask;
import app.dialog.CheckedCallback;
import app.dialog.MagicBarController;
import app.chat.menu.PendingMessages;
import app.chat.menu.ChatCache;
import app.chat.poll.PollDialog;
import app.ui.util.ActivityLauncher;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.sync.model.SyncConstants;
import app.sync.model.SyncItem;
import app.sync.model.FormattedText;
import app.media.ComparablePlayable;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.poll.vote.PollStats;
import app.form.logic.Template;
import app.table.spec.LayoutKind;
import app.token.Token;
import app.presence.state.TransferProgressCache;
import app.presence.state.ProgressEntry;
import app.image.loader.ImageLoader;
import app.image.loader.BitmapLoader;
import app.util.ColorPalette;
import app.util.TextUtils2;
import contact.ProtocolConstants;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lorvalix.R;
import com.lorvalix.view.chat.ChatActivity;

import java.io.File;

public class MessageActionBar {
    public final ChatActivity activity;
    public final ChatListFragment host;
    /**
     * Root view that headerDivider, followChannel and previewImage are looked up in.
     */
    public View view;
    public MagicBarController actionBar;
    public View headerDivider;
    /**
     * The host's toolbar: bindMessage and updateMenuItems hide it, bindPreview shows it.
     */
    public Toolbar toolbar;

    /**
     * Last token passed to bindMessage; the fav actions pin it when the draft store has no linked
     * id for the current chat.
     */
    public Token message;

    /**
     * host must already have its chat activity, chatId and toolbar set, because all three are read
     * here.
     */
    public MessageActionBar(ChatListFragment binder, View view) {
        this.host = binder;

        this.view = view;

        this.activity = host.getChatActivity();
        // Single dispatcher for the bar's menu. Each case reads the chat id at click time rather
        // than at construction, so the actions follow chat switches.
        this.actionBar = new MagicBarController(view, host.chatId) {
            @SuppressLint("RestrictedApi")
            @Override
            public void onMenuAction(int menuAction) {
                final Token currentChat = MessageActionBar.this.activity.getCurrentChatId();

                switch (menuAction) {

                    case R.id.magicInfoMenu: {

                        // The input panel is locked even when no single message is selected and
                        // nothing opens.
                        MessageActionBar.this.activity.getInputPanel().setLocked(true);
                        final boolean isCallLog = ProtocolConstants.isPollToken(currentChat);

                        // For a poll chat, info opens for the chat itself with message id -1 and
                        // the return skips draft clearing. Otherwise it opens only for exactly one
                        // selected id. For example, two selected ids open nothing and keep the
                        // selection.
                        if (isCallLog) {
                            ActivityLauncher.openMessageInfo(MessageActionBar.this.activity, null, -1, currentChat);
                            return;
                        } else {
                            long[] messageList = MessageActionBar.this.activity.getDraftStore().getMessageIds(currentChat);
                            if (messageList != null && messageList.length == 1) {
                                ActivityLauncher.openMessageInfo(MessageActionBar.this.activity, currentChat, messageList[0], null);
                                MessageActionBar.this.activity.clearDraft();
                            }
                        }
                    }
                    break;

                    case R.id.magicVoteReport: {
                        // Builds a load task for the host chat and this activity id, then posts it
                        // tagged with the host chat id.
                        final long activityId = MessageActionBar.this.activity.getActivityId();

                        ConversationLoadTask task = new ConversationLoadTask(MessageActionBar.this.host.chatId, activityId);

                        ActivityLauncher.postWithSyncIds("ActivityLauncher.launchMatcherSubPollVotes", task, new Token[]{MessageActionBar.this.host.chatId});
                    }
                    break;

                    case R.id.magicSubPollReportMenu: {
                        // The draft store's target for the host chat picks the poll. The inner
                        // break leaves the switch on success, so the toast is reached only when
                        // the target or its poll is missing.
                        Token target = MessageActionBar.this.activity.getDraftStore().getTarget(MessageActionBar.this.host.chatId);

                        if (target != null) {
                            PollStateView pollStateView = ActivityLauncher.getPoll(target);

                            if (pollStateView != null) {
                                ActivityLauncher.launchPollVotes(MessageActionBar.this.activity.getActivityId(), pollStateView, LayoutKind.LIST, null);
                                break;
                            }
                        }

                        AndroidUtils.makeCenteredToast(MessageActionBar.this.activity.getString(R.string.str_nothing_to_see));
                    }
                    break;

                    case R.id.magicSharePoll: {
                        PollDialog.show(activity, currentChat);
                    }
                    break;

                    // poll share actions of the bar
                    case 2:
                    case 3: {
                        // Ids 2 and 3 share this path: hide the keyboard, then open the poll
                        // dialog for the current chat.
                        AndroidUtils.hideKeyboard((Activity) MessageActionBar.this.activity);
                        PollDialog.show(MessageActionBar.this.activity, currentChat);
                    }
                    break;

                    // poll sync action of the bar
                    case 4: {

                        AndroidUtils.hideKeyboard((Activity) MessageActionBar.this.activity);
                        // Uses the host chat id, not currentChat. It marks the poll creator for
                        // vote watching and then opens the vote list.
                        PollState poll = ActivityLauncher.getPoll(MessageActionBar.this.host.chatId);

                        ActivityLauncher.markVoteWatch(poll.getCreatorId());

                        ActivityLauncher.launchPollVotes(MessageActionBar.this.activity.getActivityId(), poll, LayoutKind.LIST, null);
                    }
                    break;

                    // back action of the bar
                    case 1: {

                        // If handleBack returns false, the activity did not consume the back
                        // action, so the default back handling runs.
                        if (!MessageActionBar.this.activity.handleBack())
                        {
                            MessageActionBar.this.activity.onBackPressed();
                        }
                    }
                    break;

                    case R.id.magicCopyMenu: {
                        // The selection is cleared as soon as the copy task is posted; the code
                        // does not wait for the copy to finish.
                        long[] messageList = MessageActionBar.this.activity.getDraftStore().getMessageIds(currentChat);

                        CopyMessagesTask copyMessagesTask = new CopyMessagesTask(currentChat, messageList);

                        SyncService.postNormal("SyncCentral.copyMessagesToClipboard", copyMessagesTask);
                        MessageActionBar.this.activity.clearDraft();
                    }
                    break;

                    case R.id.magicDeleteMenu: {
                        final PendingMessages pending = MessageActionBar.this.activity.getDraftStore();

                        // canDeleteAllVis and canDelete become the confirm dialog's two flags. The
                        // first needs a downloadable selection and a chat SyncCentral allows
                        // deleting.
                        boolean canDeleteAllVis = pending.canDownload(currentChat) && SyncCentral.canDeleteChat(currentChat);

                        boolean canDelete;

                        // Poll chats always get true. Channel chats need an enterprise facet that
                        // is a member account or a subscribed poll. Every other chat gets false.
                        if (ProtocolConstants.isPollToken(currentChat)) {
                            canDelete = true;
                        } else if (ProtocolConstants.isChannelToken(currentChat)) {
                            EnterpriseFacet enterprise = SyncService.INSTANCE.enterpriseCentral.getFacet();
                            canDelete = enterprise != null && (enterprise.isMemberAccount() || SyncCentral.isPollSubscribed(currentChat));
                        } else {
                            canDelete = false;
                        }

                        final long[] msgRowIds = pending.getMessageIds(currentChat);

                        int titleResId;
                        // A null selection is logged and ends the case with no dialog; the log
                        // text says whether the chat id was null too. One id gets the singular
                        // title, two or more the plural, and an empty array also falls to the
                        // singular.
                        if (msgRowIds == null) {
                            AppLogger.logErrorWithMessage("CharActionBar", currentChat == null ? "activity.getChatId() & msgRowIds are null" : "msgRowIds are null");
                            break;
                        } else if (msgRowIds.length > 1) {
                            titleResId = R.string.str_delete_messages_confirmation;
                        } else {
                            titleResId = R.string.str_delete_message_confirmation;
                        }

                        // Captured before the dialog so the callback posts with this activity id.
                        final long activityId = MessageActionBar.this.activity.getActivityId();

                        ActivityLauncher.showConfirmDialog(MessageActionBar.this.activity, titleResId, canDeleteAllVis, canDelete, new CheckedCallback() {

                            @Override
                            public void accept(boolean checked) {
                                // Uses the ids captured when the dialog opened. Checked posts a
                                // delete-everywhere task; unchecked deletes locally through
                                // SyncCentral; the draft is cleared either way.
                                pending.updateMessages(currentChat, msgRowIds);

                                if (checked) {
                                    SyncService.postNormal("SyncCentral.deleteMessageEverywhere", new DeleteEverywhereTask(msgRowIds, currentChat, activityId));
                                } else {
                                    SyncCentral.deleteMessages(currentChat, msgRowIds);
                                }

                                MessageActionBar.this.activity.clearDraft();
                            }
                        });

                    }
                    break;


                    case R.id.magicForwardMenu: {
                        long[] msgRowIds = MessageActionBar.this.activity.getDraftStore().getMessageIds(currentChat);

                        ActivityLauncher.forwardMessages(MessageActionBar.this.activity, currentChat, msgRowIds);
                    }
                    break;

                    case R.id.magicFavBorderMenu:
                    case R.id.magicFavMenu: {
                        // Exactly one of the two fav items is meant to be visible, and clicking
                        // either swaps them before the pin task is posted. For example, clicking
                        // magicFavMenu hides it and shows magicFavBorderMenu. The task targets the
                        // selection's linked id, or the bound message token when that is null.
                        Token linkedId = MessageActionBar.this.activity.getDraftStore().getLinkedId(MessageActionBar.this.activity.getCurrentChatId());


                        MessageActionBar.this.actionBar.setMenuItemVisible(R.id.magicFavMenu, menuAction == R.id.magicFavMenu ? false : true);
                        MessageActionBar.this.actionBar.setMenuItemVisible(R.id.magicFavBorderMenu, menuAction == R.id.magicFavMenu ? true : false);

                        Token targetId = linkedId == null ? MessageActionBar.this.message : linkedId;

                        SyncService.postNormal("PollUtils.favoritePoll", new TogglePinTask(targetId));
                    }
                    break;

                    case R.id.magicInviteMenu: {
                        ActivityLauncher.openInviteLink(MessageActionBar.this.activity, currentChat, false);
                    }
                    break;

                    case R.id.magicMuteMenu: {
                        // Once the mute dialog completes, the mute item in the secondary toolbar
                        // is refreshed from the host chat's mute state.
                        Completion completion = new Completion() {

                            @Override
                            public void onComplete() {
                                MenuItem muteMenuItem = MessageActionBar.this.actionBar.secondaryToolbar.getMenu().findItem(R.id.magicMuteMenu);
                                ActivityLauncher.updateMuteMenuItem(host.chatId, muteMenuItem);
                            }
                        };

                        CallbackMuteAction callbackMuteAction = new CallbackMuteAction(completion);

                        ActivityLauncher.showMuteDialog(MessageActionBar.this.activity, currentChat, callbackMuteAction);
                    }
                    break;

                    case R.id.magicShareMenu: {
                        // Works on the activity's current chat id, read again here rather than
                        // taken from currentChat.
                        ChatActivity activity = MessageActionBar.this.activity;

                        Token chatId = activity.getCurrentChatId();
                        PendingMessages pending = activity.getDraftStore();

                        // Nothing happens with an empty selection or with more than one message
                        // selected.
                        if (pending.count(chatId) <= 0) {
                            break;
                        }

                        long[] messageList = pending.getMessageIds(chatId);

                        if (messageList != null && messageList.length == 1) {
                            ChatMessage message = SyncService.INSTANCE.messages.getCachedMessage(chatId, messageList[0]);

                            // An audio-like message has its attachment file resolved from the
                            // payload key, the selection dropped and the file shared. A group 40
                            // message instead opens the poll dialog for the token parsed from its
                            // key, and its selection is kept.
                            if (message != null && SyncConstants.isAudioLike(message.group)) {
                                String key = message.payload.getPayload().getKey();

                                File file = SyncService.INSTANCE.attachmentCache.resolveTypedFile(message.group, message.isMediaType(), key);
                                pending.remove(chatId);

                                ActivityLauncher.shareFile(activity, file, null);
                                break;
                            }

                            if (message != null && message.group == 40) {
                                String key = message.payload.getPayload().getKey();

                                Token target = Token.parseTokenOrNull(key);
                                PollDialog.show(activity, target);
                            }
                        }
                    }
                    break;

                    case R.id.magicReplyMenu: {
                        // A single cached message is stored in ChatCache and set as the host's
                        // quote. The selection is cleared in every case, even when nothing was
                        // quoted.
                        long[] msgRowIds = MessageActionBar.this.activity.getDraftStore().getMessageIds(currentChat);

                        if (msgRowIds != null && msgRowIds.length == 1) {
                            ComparablePlayable taskMessage = SyncService.INSTANCE.messages.getCachedMessage(currentChat, msgRowIds[0]);

                            if (taskMessage != null) {
                                ChatCache.putEntry(currentChat, taskMessage);
                                MessageActionBar.this.host.emptyStateHelper.setQuote(taskMessage);
                            }
                        }

                        MessageActionBar.this.activity.clearDraft();
                    }
                    break;

                }
            }
        };

        toolbar = host.toolbar.toolbar;

        headerDivider = view.findViewById(R.id.headerDivider);

        // Queues a poll sync for the host chat with the last flag false.
        view.findViewById(R.id.followChannel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityLauncher.queuePollSync(activity.getActivityId(), host.chatId, false);
            }
        });
    }

    /**
     * Shows the poll header for the given token.
     * @return false when the token is not a poll
     */
    public boolean bindMessage(Token message) {
        // Stored before the poll check, so even a non-poll token becomes the pin fallback for the
        // fav actions.
        this.message = message;

        if (!ProtocolConstants.isPollToken(message)) {
            this.actionBar.pollSummary.setVisibility(View.GONE);
            return false;
        }

        // With a non-empty chat stack, the title shows the display label of its first entry in the
        // single-title style.
        final Token[] stack = activity.getChatStack();

        if (activity.getChatStack().length > 0) {
            Token top = stack[0];

            MagicBarController controller = this.actionBar;

            String label = SyncCentral.getDisplayLabel(top);

            controller.magicTitle.setText(new FormattedText(label));
            controller.magicTitle.setTextAppearance(controller.magicTitle.getContext(), R.style.SyncApp_Window_Title_Sole);
            controller.magicTitle.setTextColor(controller.resources.getColor(R.color.syncapp_text_1));
        }

        // Type-five tokens hide both fav items. Otherwise the filled item shows when lruStorage
        // already holds the token, and the border item shows when it does not.
        if (!message.isTypeFive()) {
            if (ProtocolConstants.isPollToken(message) && SyncService.INSTANCE.lruStorage.contains(message)) {
                this.actionBar.setMenuItemVisible(R.id.magicFavMenu, true);
                this.actionBar.setMenuItemVisible(R.id.magicFavBorderMenu, false);
            } else {
                this.actionBar.setMenuItemVisible(R.id.magicFavMenu, false);
                this.actionBar.setMenuItemVisible(R.id.magicFavBorderMenu, true);
            }
        } else {
            this.actionBar.setMenuItemVisible(R.id.magicFavMenu, false);
            this.actionBar.setMenuItemVisible(R.id.magicFavBorderMenu, false);
        }

        // Poll mode: summary visible, plain toolbar hidden.
        this.actionBar.pollSummary.setVisibility(View.VISIBLE);

        toolbar.setVisibility(View.GONE);

        // With no loaded poll the titles are cleared; otherwise the template's schema text becomes
        // the host name.
        PollStateView stateView = ActivityLauncher.loadPoll(message);

        if (stateView == null) {
            this.actionBar.showPollTitles(null, null, false);
        } else {
            PollState poll = (PollState) stateView;
            String hostname = ((Template) poll.getRecord()).group.schema.text;


            PollStats stats = poll.getSnapshot();

            // The count shows only when a snapshot has a positive total; for example, a total of 3
            // fills arg_votes with 3. A zero total or missing snapshot hides the view and empties
            // its text so no earlier count stays visible.
            if (stats != null && poll.getSnapshot().getTotal() > 0) {
                this.actionBar.pollVoteCount.setVisibility(View.VISIBLE);
                this.actionBar.pollVoteCount.setText(AndroidUtils.formatStringWithNumber(R.string.arg_votes, poll.getSnapshot().getTotal()));
            } else {
                this.actionBar.pollVoteCount.setVisibility(View.GONE);
                this.actionBar.pollVoteCount.setText("");
            }


            // In a type-five current chat, the parent title comes from a poll. If lookupString
            // with key 86 is null, the poll is reloaded by its pollId; otherwise the already
            // loaded poll is used. A null reload leaves the titles untouched.
            if (!ProtocolConstants.hasTypeFive(this.activity.getCurrentChatId())) {
                this.actionBar.showPollTitles(hostname, null, false);
            }
            else {
                String hostBinder = ((Template) poll.getRecord()).lookupString((byte) 86);

                if ( hostBinder == null ) {
                    stateView = ActivityLauncher.loadPoll(poll.pollId);
                }

                if ( stateView != null )
                {
                    String parentName = ((Template) ((PollState) stateView).getRecord()).group.schema.text;

                    this.actionBar.showPollTitles(parentName, hostname, true);
                }
            }

            // stateView may now be the reloaded poll, so its creator id drives transfer state,
            // progress and status text. updateTime stays 0 when the static entries map has no
            // entry.
            if (stateView != null) {
                TransferProgressCache pv = SyncService.INSTANCE.transferProgressCache;

                boolean transfering = pv.isActiveTransfer(stateView);
                long updateTime = 0;
                PollState trasferPoll = (PollState) stateView;
                Token fileId = trasferPoll.getCreatorId();

                ProgressEntry entry = TransferProgressCache.entries.get(fileId);

                if (entry != null) {
                    updateTime = entry.timestamp;
                }

                Integer progress = pv.getProgress(fileId);
                String txt = ((Template) trasferPoll.getRecord()).lookupString((byte) 86);

                this.actionBar.updatePollStatus(transfering, txt, progress, updateTime);
                // If no relative time string can be built for updateTime, the adapter items are
                // rebuilt and the whole list redrawn.
                if (AndroidUtils.getRelativeTimeString(updateTime) == null) {
                    this.host.chatAdapter.refreshItems();
                    this.host.chatAdapter.notifyDataSetChanged();
                }
            }

            // The share item is hidden only when a poll was loaded.
            this.actionBar.setShareMenuVisible(false);
        }
        // The divider shows for every poll token, whether or not its poll loaded.
        this.headerDivider.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Returns false and does little when nothing is selected; otherwise fits every item to the
     * selection and returns true. Reply additionally requires isStranger to be true.
     */
    public boolean updateMenuItems(Token chatId, boolean isStranger) {
        final PendingMessages pending = activity.getDraftStore();
        final int selectionCount = pending.count(chatId);

        MagicBarController actionBar = this.actionBar;

        // Only info (shown for poll chats), share and vote report are set here; the other items
        // and the title keep their previous state.
        if (selectionCount <= 0) {
            actionBar.setMenuItemVisible(R.id.magicInfoMenu, ProtocolConstants.isPollToken(chatId));
            actionBar.setShareMenuVisible(false);
            actionBar.setMenuItemVisible(R.id.magicVoteReport, false);
            return false;
        }

        actionBar.setShareMenuVisible(false);

        // Any cached message of group 45 in the selection blocks copy, forward, share, reply,
        // info, download and the sub-poll check. The scan stops at the first such message.
        long[] messageList = pending.messageMap.get(chatId);

        boolean containsContactMessage = false;

        if (messageList != null && messageList.length > 0) {
            DbMessageCentral dbMessageCentral = SyncService.INSTANCE.messages;

            for (long msgId : messageList) {
                ComparablePlayable msg = dbMessageCentral.getCachedMessage(chatId, msgId);
                if (msg != null && ((ChatMessage) msg).group == 45) {
                    containsContactMessage = true;
                    break;
                }
            }
        }

        boolean copyable = !containsContactMessage && pending.allSupported(chatId);

        // Forwarding also needs either no enterprise facet or a chat that is not type two or
        // three.
        boolean canForward = !containsContactMessage && (!SyncService.INSTANCE.enterpriseCentral.hasFacet() || !chatId.isTypeTwoOrThree()) && pending.isReady(chatId);

        boolean canShare = !containsContactMessage && pending.canShare(chatId);

        boolean canReply = !containsContactMessage && isStranger && pending.isSingle(chatId);

        boolean showInfo = !containsContactMessage && pending.isPending(chatId);

        if (!containsContactMessage && ProtocolConstants.isPollToken(chatId)) {

            long[] messageIds = pending.messageMap.get(chatId);

            if (messageIds != null && messageIds.length == 1) {
                ComparablePlayable entry = SyncService.INSTANCE.messages.getCachedMessage(chatId, messageIds[0]);

                if (entry != null) {
                    ChatMessage chatMessage = (ChatMessage) entry;

                    if (chatMessage.group == 40) {
                        Token sub = Token.parseTokenOrNull(chatMessage.contentKey);

                        if (sub != null) {
                            // Exceptions from the poll lookup are logged at info level and do not
                            // stop the method.
                            try {
                                PollStateView stateView = ActivityLauncher.getPoll(sub);
                                if (stateView != null) {
                                    if (ActivityLauncher.isOwnPoll(stateView)) {
                                        // the result does not change canForward
                                        ProtocolConstants.isPollToken(sub);
                                    }
                                }
                            } catch (Exception e) {
                                AppLogger.logInfo("Flush Crashlytics", "canForward", new Object[]{e});
                            }
                        }
                    }
                }
            }
        }

        boolean canDownload = !containsContactMessage && pending.canDownload(chatId);

        boolean isSubPoll = false;

        // A type-five selection target shows the sub-poll report item and also hides both fav
        // items below.
        if (!containsContactMessage) {
            Token target = pending.getTarget(chatId);
            if (target != null && target.isTypeFive()) {
                isSubPoll = true;
            }
        }

        long[] msgRowIds = pending.messageMap.get(chatId);

        boolean canDelete;

        // A single group 40 message can be deleted only if channel visibility is enabled for the
        // token parsed from its content key. Any other single message can always be deleted. With
        // zero, several or no ids, visibility is asked with null.
        if (msgRowIds != null && msgRowIds.length == 1) {
            ComparablePlayable msg = SyncService.INSTANCE.messages.getCachedMessage(chatId, msgRowIds[0]);

            if (msg != null && ((ChatMessage) msg).group == 40) {
                ChatMessage pollMessage = (ChatMessage) msg;

                Token target = Token.parseTokenOrNull(pollMessage.contentKey);

                canDelete = SyncService.INSTANCE.visibilityFacade.channelVisibility.isEnabledFor(target);
            } else {
                canDelete = true;
            }
        } else {
            canDelete = SyncService.INSTANCE.visibilityFacade.channelVisibility.isEnabledFor(null);
        }

        final long[] messageIds = pending.getMessageIds(chatId);

        toolbar.setVisibility(View.GONE);

        // The count is shown only for two or more selected messages: 3 gives "3", while 1 gives an
        // empty title, which hides the view.
        final String title = selectionCount > 1 ?
                String.valueOf(selectionCount) :
                "";

        // A null pin state hides both fav items; true shows the filled one and false the border
        // one.
        Boolean pinState = pending.getNotifyState(chatId);

        //noinspection WrongConstant
        actionBar.magicBarView.setVisibility(View.VISIBLE);
        actionBar.magicTitle.setVisibility(View.VISIBLE);

        actionBar.setMenuItemVisible(R.id.magicInfoMenu, showInfo);
        actionBar.setMenuItemVisible(R.id.magicCopyMenu, copyable);
        // In type four or five chats, delete additionally needs canDownload.
        actionBar.setMenuItemVisible(R.id.magicDeleteMenu, canDelete && (!chatId.isTypeFourOrFive() || canDownload));
        actionBar.setMenuItemVisible(R.id.magicShareMenu, canShare);
        actionBar.setMenuItemVisible(R.id.magicForwardMenu, canForward);
        actionBar.setMenuItemVisible(R.id.magicReplyMenu, canReply);
        actionBar.setMenuItemVisible(R.id.magicVoteReport, false);
        actionBar.setMenuItemVisible(R.id.magicSubPollReportMenu, isSubPoll);

        if (pinState == null || isSubPoll) {
            actionBar.setMenuItemVisible(R.id.magicFavMenu, false);
            actionBar.setMenuItemVisible(R.id.magicFavBorderMenu, false);
        } else {
            if (pinState) {
                actionBar.setMenuItemVisible(R.id.magicFavMenu, true);
                actionBar.setMenuItemVisible(R.id.magicFavBorderMenu, false);
            } else {
                actionBar.setMenuItemVisible(R.id.magicFavMenu, false);
                actionBar.setMenuItemVisible(R.id.magicFavBorderMenu, true);
            }
        }

        if (!TextUtils2.isNullOrEmpty(title)) {
            actionBar.magicTitle.setVisibility(View.VISIBLE);
            actionBar.magicTitle.setText(title);
        } else {
            actionBar.magicTitle.setVisibility(View.GONE);
        }

        actionBar.magicTitle.setTextAppearance(actionBar.magicTitle.getContext(), R.style.SyncApp_Window_Title_Sole);
        actionBar.magicTitle.setTextColor(actionBar.resources.getColor(R.color.color_primary));

        return true;
    }

    /**
     * Icon source order: a drawable built from the chat handler's name and key, else the handler's
     * thumbnail loaded by Glide with a circle crop, else a letter drawable. Archived chats put the
     * image into previewImage and show a back arrow instead.
     */
    public void bindPreview(Token chatId) {
        toolbar.setVisibility(View.VISIBLE);

        this.actionBar.magicBarView.setVisibility(View.GONE);

        final ActionToolbar actionToolbar = host.toolbar;
        actionToolbar.setTitle(SyncCentral.getDisplayLabel(chatId));

        final SyncItem handler = SyncCentral.getChatHandler(chatId);

        // A chat without a handler gets only back navigation, with no avatar.
        if (handler == null) {
            actionToolbar.showNavigationBack();
        } else {
            Drawable icon = ActivityLauncher.createIconDrawable(activity, handler.getName(), handler.getKey(), R.color.syncapp_text_inverse_1);

            if (icon != null) {
                if (!SyncCentral.isArchived(chatId)) {
                    actionToolbar.setLayeredNavigationIcon(icon);
                } else {
                    ImageView imageView = (ImageView) view.findViewById(R.id.previewImage);
                    ActivityLauncher.tryLoadIcon(imageView, handler.getName(), handler.getKey());

                    actionToolbar.showNavigationBack();
                }
            } else {
                // The Glide target is a square of button size on each side.
                final int size = AndroidUtils.getButtonSize();
                final File file = SyncService.INSTANCE.attachmentCache.thumbnailFile(handler, false);

                RequestBuilder loader = ImageLoader.loadBitmapFromActivity(activity, file);

                loader.apply(RequestOptions.circleCropTransform());
                SimpleTarget target = new SimpleTarget(size, size) {
                    @Override
                    public void onResourceReady(Object bitmap, Transition glideAnimation) {
                        Bitmap image = (Bitmap) bitmap;

                        if (!SyncCentral.isArchived(chatId)) {
                            actionToolbar.setLayeredNavigationIcon(new BitmapDrawable(image));
                        } else {
                            ImageView imageView = (ImageView) getView(MessageActionBar.this).findViewById(R.id.previewImage);
                            imageView.setImageBitmap(image);

                            actionToolbar.showNavigationBack();
                        }
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        String label = SyncCentral.getDisplayLabel(chatId);
                        int text_color = activity.getResources().getColor(R.color.syncapp_text_inverse_1);
                        // The letter avatar uses the display label, the inverse text color and a
                        // background color that ColorPalette picks from the chat id.
                        int bg_color = ColorPalette.colorFor(chatId);

                        Drawable icon = BitmapLoader.createLetterDrawable(label, text_color, bg_color);

                        if (!SyncCentral.isArchived(chatId)) {
                            actionToolbar.setLayeredNavigationIcon(icon);
                        } else {
                            ImageView imageView = (ImageView) view.findViewById(R.id.previewImage);
                            imageView.setImageDrawable(icon);

                            actionToolbar.showNavigationBack();
                        }
                    }
                };

                // The loaded bitmap or the failure reaches one of the two callbacks above.
                loader.into(target);
            }
        }
    }

    public static View getView(MessageActionBar b) {
        return b.view;
    }

    /**
     * Takes no per-instance state; it delegates to the static PollDialog.shareAndDismiss.
     */
    public void release() {
        PollDialog.shareAndDismiss();
    }
}
