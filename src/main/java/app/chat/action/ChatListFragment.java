/*
 * Shows the message list and input bar for one chat, identified by a token passed in the arguments
 * bundle, and keeps the toolbar menu, subtitle, wallpaper and input bar in step with that chat's
 * state in SyncCentral and the visibility policy. onCreate reads the token and prefetches channel
 * data, onCreateView builds the list, adapter, helpers and first input bar, and createToolbar
 * creates the MessageActionBar and runs refreshActionBar. refreshActionBar drives
 * updateInputState, updateSubtitle and, when the action bar binds nothing, refreshChat, and each
 * of these may swap the input bar through createInputHelper. Several methods read the cached
 * chatActivity field directly, so getChatActivity must have run first; onResume reloads the list
 * and onPause drops a poll subscription that is not in the recent chats.
 */
package app.chat.action;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sync.request.RpcManager;
import app.sync2.SyncService;
import app.sync2.SyncCentral;
import app.sync2.TaskExecutor;
import app.sync2.ChatRefreshTask;
import app.sync2.ReadMessagesTask;
import app.sync2.SendStatusTask;
import app.sync.chat.SyncChatHandler;
import app.sync.chat.CheckedRemoveTask;
import app.sync.model.SyncItem;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;
import app.contact.activity.BaseToolbarFragment;
import app.contact.activity.MenuBuilder;
import app.creator.poll.PollSession;
import app.ui.util.ActivityLauncher;
import app.ui.AppLogger;
import app.ui.AndroidUtils;
import app.conversation.filter.ChannelVisibility;
import app.notify.contact.ChannelContact;
import app.notify.contact.ContactEntry;
import app.db.roster.RosterFilter;
import app.chat.poll.PollDialog;
import app.chat.input.BaseInputBar;
import app.chat.input.AdminInputBar;
import app.chat.input.UserInputBar;
import app.chat.input.ChatInputCallback;
import app.chat.send.MessageSender;
import app.chat.menu.SessionCache;
import app.keyboard.panel.FancyKeyboardPopup;
import app.model.ref.OverrideMap;
import app.cache.store.DiskCaches;
import app.cache.store.DiskCacheChannelEvraLioIds;
import app.cache.store.DiskCacheFollowersCount;
import app.token.Token;
import contact.ProtocolConstants;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.chat.ChatActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps one input bar at a time in emptyStateHelper: an AdminInputBar when the chat is sendable, a
 * UserInputBar otherwise, and a new one is built only when that choice changes.
 */
public class ChatListFragment extends BaseToolbarFragment implements ChatInputCallback.InputHost {
    /**
     * Drives the jump-to-latest indicator; built in onCreateView and handed out by
     * getBannerHelper.
     */
    public ScrollIndicatorHelper scrollIndicatorHelper;
    /**
     * Created in createToolbar from rootView2; refreshActionBar asks it to update menu items and
     * to bind a message or a preview.
     */
    public MessageActionBar inputController;
    /**
     * Current input bar; restored from and saved to the activity's SessionCache, and replaced by
     * the result of createInputHelper in updateInputState and refreshChat.
     */
    public BaseInputBar emptyStateHelper;
    /**
     * Cleared by the first updateTitle call that gets past its early return.
     */
    public boolean firstLoad = true;
    /**
     * Submenu for the report item, built when more than one multicast handle exists;
     * onMenuItemClick offers later clicks to it before the base class.
     */
    public MenuBuilder popupMenu;
    /**
     * Shown by updateTitle when the list has no items; refreshActionBar hides it before rebinding
     * the preview.
     */
    public View emptyView;
    public EmojiTextView emptyStatusText;
    public boolean isReadOnlyMode;
    /**
     * Set by a message row while its tap toggles the selection.
     */
    public boolean handlingClick;
    /**
     * Read once from the service singleton when the fragment is constructed; canPostInChat and the
     * report menu consult it.
     */
    public ChannelVisibility chatAccessPolicy = SyncService.INSTANCE.visibilityFacade.channelVisibility;
    /**
     * Filled lazily by getChatActivity; createInputHelper, refreshList and onInputAction use the
     * field directly, so it is unset until getChatActivity has run.
     */
    public ChatActivity chatActivity;
    /**
     * Chat shown by this fragment; every refresh, menu and send path branches on its token type.
     */
    public Token chatId;
    /**
     * Its unreadIndex is consumed once in onCreateView and its unseenCount feeds the scroll
     * indicator badge.
     */
    public MessageListAdapter chatAdapter;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public ImageView wallpaperView;
    /**
     * refreshActionBar shows its strangers button only for muted user chats.
     */
    public StrangerBanner bannerHelper;
    public ChatMessageAdapter messageAdapterBinder;
    /**
     * Inflated chat layout; the helpers and input bars find their views inside it, so it must
     * exist before any of them is built.
     */
    public View rootView2;
    /**
     * Hidden at the start of each updateInputState.
     */
    public LinearLayout blockageView;

    /**
     * Stores the token under the ChatId key that onCreate reads back.
     */
    public static ChatListFragment newInstance(Token chatId) {
        Bundle args = new Bundle();
        ActivityLauncher.putIdToBundle(args, "ChatId", chatId);
        ChatListFragment f = new ChatListFragment();
        f.setArguments(args);
        return f;
    }

    public void refreshList() {
        Token i = this.chatId;
        // A poll whose data is gone closes the activity instead of reloading; otherwise the poll
        // chat is subscribed before the adapter re-reads its items.
        if (ProtocolConstants.isPollToken(i)) {
            if (ActivityLauncher.getPoll(i) == null) {
                this.chatActivity.finishIfRemoved();
                return;
            }
            SyncChatHandler.subscribePollChat(i);
        }
        this.chatAdapter.refreshItems();
        this.chatAdapter.notifyDataSetChanged();
    }

    /**
     * Recomputes menu visibility and titles, the strangers button, the input bar, the subtitle and
     * the channel preview from the chat's current state. It depends on views and helpers set up in
     * onCreateView and createToolbar; any exception is logged and the remaining steps are skipped.
     */
    public void refreshActionBar() {
        int i;
        try {
            Token _chatId = this.chatId;
            // Same removed-poll check as refreshList.
            if (ProtocolConstants.isPollToken(_chatId) && ActivityLauncher.getPoll(_chatId) == null) {
                this.chatActivity.finishIfRemoved();
                return;
            }
            if (this.toolbar != null) {
                // The report item is shown only when the policy has multicast items; when it is
                // found it is pinned to the bar and the block and clear items are hidden.
                boolean hasMulticast = this.chatAccessPolicy.hasMulticastItems();
                this.toolbar.setMenuItemVisible(R.id.menu_report, hasMulticast);
                MenuItem report = this.toolbar.findMenuItem(R.id.menu_report);
                if (!hasMulticast || report == null) {
                    // Block items appear only for type-zero tokens.
                    this.toolbar.setMenuItemVisible(R.id.menu_block_user, this.chatId.isTypeZero());
                    this.toolbar.setMenuItemVisible(R.id.menu_block_online, this.chatId.isTypeZero());
                    ActionToolbar actionToolbar = this.toolbar;
                    boolean z = true;
                    // Clear chat stays visible when there is no session or the token is type zero;
                    // it is hidden only when both fail.
                    if (!this.chatAccessPolicy.hasNoSession() && !this.chatId.isTypeZero()) {
                        z = false;
                    }
                    actionToolbar.setMenuItemVisible(R.id.menu_clear_chat, z);
                    // For user chats the block titles flip to their unblock wording: pinned drives
                    // the user item, snoozed drives the online item.
                    if (ProtocolConstants.isUserToken(_chatId)) {
                        String blockTitlePin = SyncCentral.isPinned(_chatId) ? getString(R.string.str_unblock_user) : getString(R.string.str_block_user);
                        String blockTitleMute = SyncCentral.isSnoozed(_chatId) ? getString(R.string.str_unblock_online) : getString(R.string.str_block_online);
                        if (this.toolbar.getMenu() != null) {
                            MenuItem ub = this.toolbar.getMenu().findItem(R.id.menu_block_user);
                            if (ub != null) {
                                ub.setTitle(blockTitlePin);
                            }
                        }
                        if (this.toolbar.getMenu() != null) {
                            MenuItem uo = this.toolbar.getMenu().findItem(R.id.menu_block_online);
                            if (uo != null) {
                                uo.setTitle(blockTitleMute);
                            }
                        }
                    }
                } else {
                    report.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    this.toolbar.setMenuItemVisible(R.id.menu_block_user, false);
                    this.toolbar.setMenuItemVisible(R.id.menu_block_online, false);
                    this.toolbar.setMenuItemVisible(R.id.menu_clear_chat, false);
                }
            }
            if (ProtocolConstants.isPollToken(this.chatId)) {
                PollDialog.refreshCurrent();
            }
            StrangerBanner strangerBanner = this.bannerHelper;
            boolean showStrangers = true;
            // The strangers button is VISIBLE (0) only for a muted user chat, otherwise GONE (8).
            if (!ProtocolConstants.isUserToken(strangerBanner.host.chatId) || !SyncCentral.isMuted(strangerBanner.host.chatId)) {
                showStrangers = false;
            }
            if (showStrangers) {
                i = 0;
            } else {
                i = 8;
            }
            strangerBanner.root.findViewById(R.id.btn_strangers).setVisibility(i);
            // Runs before the action bar check below, which receives its result: true when no
            // block message was set.
            final boolean inputEnabled2 = updateInputState();
            updateSubtitle();
            // The preview container is shown only for archived chats.
            this.rootView2.findViewById(R.id.channelPreviewContainer).setVisibility(!SyncCentral.isArchived(this.chatId) ? 8 : 0);
            boolean isArchived = SyncCentral.isArchived(this.chatId);
            ActionToolbar actionToolbar2 = this.toolbar;
            // Archived chats also lose the exit, clear and mute items.
            if (actionToolbar2.toolbar != null && isArchived) {
                actionToolbar2.setMenuItemVisible(R.id.menu_exit_channel, false);
                actionToolbar2.setMenuItemVisible(R.id.menu_clear_chat, false);
                actionToolbar2.setMenuItemVisible(R.id.menu_muteUnmute, false);
            }
            MessageActionBar messageActionBar = this.inputController;
            // The preview path runs only when the action bar neither updates menu items nor binds
            // a message; emptyView is hidden before refreshChat so that updateTitle there can
            // decide afresh whether to show it.
            if (!messageActionBar.updateMenuItems(_chatId, inputEnabled2) && !messageActionBar.bindMessage(_chatId)) {
                messageActionBar.bindPreview(_chatId);
                updateAvatar();
                this.chatAdapter.refreshItems();
                this.emptyView.setVisibility(View.GONE);
                refreshChat(_chatId);
            }
        } catch (Exception e) {
            AppLogger.logError(e, "ChatListFragment.refreshActionBar");
        }
    }

    /**
     * Picks the input bar and its block state from the chat type and flags, and toggles the delete
     * and exit menu items for multicast chats. Returns true only when no block message was set, so
     * the input is usable.
     */
    public final boolean updateInputState() {
        ChatActivity chatActivity2 = getChatActivity();
        chatActivity2.getInputPanel();
        Token _chatId = this.chatId;
        // Takes a new bar if sendability changed, then refreshes it.
        this.emptyStateHelper = createInputHelper();
        this.emptyStateHelper.refresh();
        SyncItem ci = SyncCentral.getChatHandler(_chatId);
        boolean archivedOnly = false;
        String message = null;
        String action = null;
        boolean canVote = false;
        this.blockageView.setVisibility(View.GONE);
        // For tokens other than types four and five, a missing handler, a flagged multicast, a
        // starred user or an archived chat makes the bar archived-only. A pinned user gets an
        // unblock message and action. A multicast chat the user cannot post in is archived-only,
        // with a message chosen by type.
        if (!_chatId.isTypeFourOrFive()) {
            if (ci == null || ((ProtocolConstants.isMulticastToken(_chatId) && SyncCentral.isFlagged(_chatId)) || ((ProtocolConstants.isUserToken(_chatId) && SyncCentral.isStarred(_chatId)) || SyncCentral.isArchived(_chatId)))) {
                archivedOnly = true;
            } else if (ProtocolConstants.isUserToken(_chatId) && SyncCentral.isPinned(_chatId)) {
                message = chatActivity2.getResources().getString(R.string.str_unblock_to_send_receive_message);
                action = chatActivity2.getResources().getString(R.string.str_unblock);
                canVote = false;
                archivedOnly = false;
            } else if (ProtocolConstants.isMulticastToken(_chatId) && !canPostInChat()) {
                canVote = false;
                archivedOnly = true;
                if (ProtocolConstants.hasTypeThree(_chatId)) {
                    message = chatActivity2.getString(R.string.str_exchange);
                } else if (((ChannelContact) ci).channelKey.isValid()) {
                    message = chatActivity2.getString(R.string.str_recommend_this_channel);
                    canVote = true;
                } else {
                    message = chatActivity2.getString(R.string.str_private_channel);
                }
            }
        } else if (ProtocolConstants.isPollToken(_chatId) && !SyncService.INSTANCE.visibilityFacade.channelVisibility.canNotify(ActivityLauncher.getPoll(_chatId).getCreatorId())) {
            archivedOnly = true;
        }
        boolean isOwned = ProtocolConstants.isMulticastToken(_chatId);
        // Delete shows for flagged chats; exit shows only when the chat is not flagged, not
        // archived and the policy allows leaving. Exchanges, channels and groups each use their
        // own pair of items.
        if (isOwned) {
            boolean isArchived = SyncCentral.isFlagged(_chatId);
            boolean isLeaveAllowed = (isArchived || SyncCentral.isArchived(_chatId) || !SyncService.INSTANCE.visibilityFacade.channelVisibility.canLeave(_chatId)) ? false : true;
            if (ProtocolConstants.isChannelToken(_chatId)) {
                if (ProtocolConstants.hasTypeThree(_chatId)) {
                    showMenuAction(isArchived, R.id.menu_delete_exchange);
                    showMenuAction(isLeaveAllowed, R.id.menu_exit_exchange);
                } else {
                    showMenuAction(isArchived, R.id.menu_delete_channel);
                    showMenuAction(isLeaveAllowed, R.id.menu_exit_channel);
                }
            } else if (ProtocolConstants.isGroupToken(_chatId)) {
                showMenuAction(isArchived, R.id.menu_delete_group);
                showMenuAction(isLeaveAllowed, R.id.menu_exit_group);
            }
        }
        if (this.toolbar != null) {
            // Sets the mute item for this chat when a toolbar exists.
            ActivityLauncher.updateMuteMenuItem(_chatId, this.toolbar.findMenuItem(R.id.menu_muteUnmute));
        }
        // canVote is reused: it goes to the block state as computed, then becomes the return
        // value. Example: a channel with a valid key that the user cannot post in shows the
        // recommend message with voting on, yet returns false; a chat with no message returns
        // true.
        if (message != null) {
            this.emptyStateHelper.updateBlockState(message, action, false, canVote, archivedOnly);
            canVote = false;
            this.emptyStateHelper.reset();
        } else {
            this.emptyStateHelper.updateBlockState(null, null, false, false, archivedOnly);
            canVote = true;
        }
        return canVote;
    }

    /**
     * The subtitle is the chat's presence (typing, online, last seen); it falls back to a follower
     * count or member count only when there is none and a handler exists. It may end up null or empty.
     */
    public void updateSubtitle() {
        Activity chatActivity2 = getChatActivity();
        Token _chatId = this.chatId;
        String chatName = SyncService.INSTANCE.presenceManager.getStatusText(_chatId, false);
        SyncItem ci = SyncCentral.getChatHandler(_chatId);
        // The fallback applies only when the presence text is null. A channel with visible
        // followers and a count of 0 gets an empty string, and an archived channel also fills the
        // preview status with the profile text.
        if (chatName == null && ci != null) {
            if (ProtocolConstants.isChannelToken(_chatId)) {
                if (isFollowersVisible()) {
                    long cnt = SyncService.INSTANCE.cacheManager.channelStrings.getCount(this.chatId);
                    chatName = cnt > 0 ? AndroidUtils.formatStringWithNumber(R.string.arg_followers_lwr, cnt) : "";
                }
                if (SyncCentral.isArchived(_chatId)) {
                    TextView pts = (TextView) this.rootView2.findViewById(R.id.previewStatus);
                    pts.setText(((ContactEntry) ci).profile.spannable);
                }
            } else if (ProtocolConstants.isGroupToken(_chatId)) {
                RosterFilter clf = (RosterFilter) SyncService.INSTANCE.rosterGroupSingle.getFilter(_chatId);
                // The member count is the length of the filter's user array; for example, 5 users
                // give the arg_members string with 5.
                chatName = chatActivity2.getString(R.string.arg_members, new Object[]{Integer.valueOf(clf.getUsers().length)});
            }
        }
        this.toolbar.setSubtitle(chatName);
    }

    public final void updateAvatar() {
        Token _chatId = this.chatId;
        // For a channel, the wallpaper comes from the channel snapshot only when the fetch sets
        // the flag, and a missing snapshot or wallpaper then passes a null file. Every other case
        // shows the default wallpaper.
        if (ProtocolConstants.isChannelToken(_chatId)) {
            AtomicBoolean ab = new AtomicBoolean();
            DiskCacheChannelEvraLioIds.EvraLioIdsSnapshot si = DiskCacheChannelEvraLioIds.fetchEvraLioIds(_chatId, ab, false);
            if (ab.get()) {
                File wallFile = null;
                if (si != null && si.wallpaper != null) {
                    wallFile = SyncService.INSTANCE.attachmentCache.fetchProfileFile(_chatId, si.wallpaper.value);
                }
                SyncService.INSTANCE.wallpaperManager.displayFile(this.wallpaperView, wallFile);
                return;
            }
        }
        SyncService.INSTANCE.wallpaperManager.display(this.wallpaperView);
    }

    /**
     * Decides which kind of input bar createInputHelper builds.
     */
    public final boolean isSendable() {
        return !isChannelPreviewOnly() && canPostInChat();
    }

    public final void updateTitle() {
        String prevTitle = null;
        // Returns early for archived, actionable or sendable chats, so the empty view is managed
        // only for the other chats.
        if (SyncCentral.isArchived(this.chatId) || SyncCentral.isActionable(this.chatId) || (!isChannelPreviewOnly() && canPostInChat())) {
            return;
        }
        SyncItem ci = SyncCentral.getChatHandler(this.chatId);
        if (ci != null) {
            // The text is the override looked up for the handler's handle, or null when there is
            // no handler.
            prevTitle = OverrideMap.lookup(((ContactEntry) ci).handle);
        }
        this.emptyStatusText.setText(prevTitle);
        if (this.firstLoad) {
            this.firstLoad = false;
        }
        // The empty view appears only when there is no adapter or the adapter has no items.
        if (this.chatAdapter == null || this.chatAdapter.getItemCount() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }
    }

    public void markChatRead() {
        // Acts only while this chat is the selected one: user and group chats queue a
        // ReadMessagesTask, other chats post a ChatRefreshTask.
        if (Token.equalsNullSafe(SyncService.INSTANCE.recentChatCentral.selectedChatId, this.chatId)) {
            if (ProtocolConstants.isUserToken(this.chatId) || ProtocolConstants.isGroupToken(this.chatId)) {
                Token tok = this.chatId;
                // Re-checks the selection just before queuing.
                if (Token.equalsNullSafe(tok, SyncService.INSTANCE.recentChatCentral.selectedChatId)) {
                    TaskExecutor.execute("SyncCentral.markStateInRead", new ReadMessagesTask(tok), TaskExecutor.Priority.NORMAL);
                    return;
                }
                return;
            }
            SyncService.postNormal("SyncCentral.markStateInReadAck", new ChatRefreshTask(this.chatId));
        }
    }

    @Override
    public void createToolbar(int menuResourceId) {
        super.createToolbar(menuResourceId);
        // Builds inputController before refreshActionBar, which calls into it.
        this.inputController = new MessageActionBar(this, this.rootView2);
        this.toolbar.applyStyle(ActionToolbar.ToolbarStyle.PRIMARY);
        // When the inner toolbar exists and debug reporting is off, the debug, retry and reconnect
        // items are hidden.
        if (!(this.toolbar.toolbar == null || ActivityLauncher.getPrefStore().isDebugReportEnabled())) {
            this.toolbar.setMenuItemVisible(R.id.menu_debug, false);
            this.toolbar.setMenuItemVisible(R.id.menu_retry_message, false);
            this.toolbar.setMenuItemVisible(R.id.menu_reconnect, false);
        }
        refreshActionBar();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-reads the items and reloads the wallpaper for the new configuration.
        this.chatAdapter.refreshItems();
        this.chatAdapter.notifyDataSetChanged();
        updateAvatar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments chatId stays null; loadChatPreview then starts the channel fetches
        // before the view exists.
        if (getArguments() != null) {
            this.chatId = ActivityLauncher.getIdFromBundle(getArguments(), "ChatId");
        }
        loadChatPreview();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Calling getChatActivity here caches the field that createInputHelper dereferences. Order
        // matters in this method: rootView2 and chatActivity before createInputHelper, the adapter
        // before ChatMessageAdapter, and the input bar before setupInputHelper restores its state.
        this.layoutManager = new LinearLayoutManager(getChatActivity());
        // Stacking from the end lays the list out from the bottom, so the newest items sit at the
        // bottom.
        this.layoutManager.setStackFromEnd(true);
        this.layoutManager.setAutoMeasureEnabled(true);
        this.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.rootView2 = inflater.inflate(R.layout.chat_fragment, (ViewGroup) null);
        this.recyclerView = (RecyclerView) this.rootView2.findViewById(R.id.mainList);
        ((SimpleItemAnimator) this.recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // emptyStateHelper is still null here, so this builds a new bar.
        this.emptyStateHelper = createInputHelper();
        this.recyclerView.setHasFixedSize(true);
        this.emptyView = this.rootView2.findViewById(R.id.emptyView);
        this.emptyStatusText = (EmojiTextView) this.rootView2.findViewById(R.id.textEmptyViewStatus);
        this.recyclerView.addOnScrollListener(new ChatScrollListener(this));
        this.recyclerView.addOnChildAttachStateChangeListener(new ChildAttachListener(this));
        this.chatAdapter = new MessageListAdapter(this);
        this.recyclerView.setAdapter(this.chatAdapter);
        this.messageAdapterBinder = new ChatMessageAdapter(this.chatAdapter, this);
        this.scrollIndicatorHelper = new ScrollIndicatorHelper(this, this.rootView2);
        this.bannerHelper = new StrangerBanner(this, this.rootView2);
        setupInputHelper();
        this.blockageView = (LinearLayout) this.rootView2.findViewById(R.id.privateChannelBlockageView);
        this.wallpaperView = (ImageView) this.rootView2.findViewById(R.id.imgBgWallpaper);
        updateAvatar();
        // Scrolls to the first unread item, with its bottom one and a half button sizes above the
        // list's bottom, because the layout stacks from the end. Example: unreadIndex 12 positions
        // item 12 that way, while an index of 0 or less is skipped. Resetting to -1 makes this
        // happen once.
        int buttonSize = (int) getResources().getDimension(R.dimen.default_button_size_one_and_half);
        int unreadIndex = this.chatAdapter.unreadIndex;
        if (unreadIndex > 0) {
            this.layoutManager.scrollToPositionWithOffset(unreadIndex, buttonSize);
        }
        this.chatAdapter.unreadIndex = -1;
        return this.rootView2;
    }

    @Override
    public void onDestroy() {
        long viewToken = ((ActionBarActivityBase) getActivity()).getActivityId();
        Token _chatId = this.chatId;
        // Archived chats report a poll view with the activity id before the base teardown; the
        // cast assumes the host is an ActionBarActivityBase.
        if (SyncCentral.isArchived(_chatId)) {
            ActivityLauncher.reportPollView(viewToken, _chatId);
        }
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() != R.id.menu_report) {
            // Items other than report go first to the popup submenu, if one was built, then to the
            // base class.
            return (this.popupMenu != null && this.popupMenu.handleItemSelected(item, null)) || super.onMenuItemClick(item);
        }
        // The report submenu is cleared and rebuilt on each click. Several handles fill it with
        // deduped entries, one handle opens that item at once, and none leaves it empty; the click
        // is consumed in every case.
        List<String> handles = SyncService.INSTANCE.visibilityFacade.channelVisibility.getMulticastItems();
        int handleCount = handles.size();
        item.getSubMenu().clear();
        if (handleCount > 1) {
            this.popupMenu = new MenuBuilder(getChatActivity(), false);
            this.popupMenu.addPathsDeduped(item.getSubMenu(), handles);
        } else if (handleCount == 1) {
            ActivityLauncher.openDashboardItem(this.chatActivity, handles.get(0), null);
        }
        return true;
    }

    /**
     * Skips the base class's saving; the chat id survives in the arguments bundle, and the input
     * text goes through the session cache in unregisterReceiver and setupInputHelper.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }

    @Override
    public void onPause() {
        super.onPause();
        onPauseChat();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the poll and reloads the items each time the fragment returns.
        refreshList();
    }

    public final boolean isFollowersVisible() {
        Token lclChatId = this.chatId;
        // True only for channels that the policy marks as having followers.
        return ProtocolConstants.isChannelToken(lclChatId) && SyncService.INSTANCE.visibilityFacade.channelVisibility.hasFollowers(lclChatId);
    }

    public final boolean canPostInChat() {
        Token lclChatId = this.chatId;
        // With a session and a multicast chat, the policy decides for the current session.
        // Otherwise tokens of types other than two and three may always post, and types two and
        // three need a ChannelContact handler that lists the current user as a member.
        if (!this.chatAccessPolicy.hasNoSession() && ProtocolConstants.isMulticastToken(lclChatId)) {
            return this.chatAccessPolicy.isAllowedForItem(this.chatAccessPolicy.getCurrentSession(), lclChatId);
        }
        SyncItem chatHandler = SyncCentral.getChatHandler(lclChatId);
        return !lclChatId.isTypeTwoOrThree() || (chatHandler != null && ((ChannelContact) chatHandler).isCurrentUserMember());
    }

    public final void loadChatPreview() {
        Token _chatId = this.chatId;
        // Prefetch for channels: when followers are visible and no count is cached, a request with
        // a new RPC id is queued. The snapshot fetch here passes true and no flag, while
        // updateAvatar later reads it with false.
        if (ProtocolConstants.isChannelToken(_chatId)) {
            DiskCaches mc = SyncService.INSTANCE.cacheManager;
            if (isFollowersVisible()) {
                DiskCacheFollowersCount diskCacheFollowersCount = mc.channelStrings;
                if (!diskCacheFollowersCount.countCache.containsKey(_chatId)) {
                    ActivityLauncher.queueDeleteMessage(RpcManager.allocateId(), _chatId, false);
                }
            }
            DiskCacheChannelEvraLioIds.fetchEvraLioIds(_chatId, (AtomicBoolean) null, true);
        }
    }

    public ChatActivity getChatActivity() {
        // Caches the host on the first call that finds one; the cast assumes a ChatActivity, and
        // before attach the result is null.
        if (this.chatActivity == null) {
            this.chatActivity = (ChatActivity) getActivity();
        }
        return this.chatActivity;
    }

    /**
     * Returns a new input bar when the send permission no longer fits the current one,
     * otherwise refreshes and returns the current one.
     */
    public final BaseInputBar createInputHelper() {
        if (isSendable()) {
            // canRecord tells the current bar's kind: a sendable chat needs a bar where it is
            // true, otherwise a bar where it is false. Example: a bar whose canRecord is true is
            // kept while the chat is sendable and is replaced by a UserInputBar once it is not.
            if (this.emptyStateHelper == null || !this.emptyStateHelper.canRecord()) {
                AdminInputBar it = new AdminInputBar(this.rootView2, this, this.chatId);
                // Each new bar also makes the input panel's bottom visible; the caller must store
                // the returned bar.
                this.chatActivity.getInputPanel().setBottomVisible(true);
                return it;
            }
        } else if (this.emptyStateHelper == null || this.emptyStateHelper.canRecord()) {
            UserInputBar it = new UserInputBar(this.rootView2, this, this.chatId);
            this.chatActivity.getInputPanel().setBottomVisible(true);
            return it;
        }
        // A kept UserInputBar has its list redrawn and its single post rebound when that view is
        // showing.
        if (this.emptyStateHelper instanceof UserInputBar) {
            UserInputBar userInputBar = (UserInputBar) this.emptyStateHelper;
            if (userInputBar.adapter != null) {
                userInputBar.adapter.notifyDataSetChanged();
            }
            if (userInputBar.singlePostView != null && userInputBar.singlePostView.getVisibility() == View.VISIBLE) {
                userInputBar.bindSinglePost();
            }
        }
        return this.emptyStateHelper;
    }

    public ScrollIndicatorHelper getBannerHelper() {
        return this.scrollIndicatorHelper;
    }

    public void setupInputHelper() {
        // Needs emptyStateHelper already built; subscribes the chat, restores the saved input from
        // the session, then marks the chat read.
        ChatActivity chatActivity2 = getChatActivity();
        SyncChatHandler.subscribeChat(this.chatId);
        SessionCache sessionStore = chatActivity2.getSession();
        this.emptyStateHelper.restoreState(sessionStore);
        markChatRead();
    }

    public void unregisterReceiver() {
        // Counterpart of setupInputHelper: writes the bar's input to the session.
        this.emptyStateHelper.saveState(getChatActivity().getSession());
    }

    public final boolean isChannelPreviewOnly() {
        // Type-three chats count as preview-only until their poll subscription exists.
        return ProtocolConstants.hasTypeThree(this.chatId) && !SyncCentral.isPollSubscribed(this.chatId);
    }

    public boolean isReadOnlyMode() {
        return this.isReadOnlyMode;
    }

    public void onPauseChat() {
        Token currentChat = this.chatId;
        // A poll chat that is not in the recent list is unsubscribed on a background task; the
        // list is redrawn in every case.
        if (ProtocolConstants.isPollToken(currentChat) && !SyncService.INSTANCE.recentChatCentral.hasRecentChat(currentChat)) {
            SyncService.postNormal("SyncChatHandler.unsubscribePollChat", new CheckedRemoveTask(currentChat));
        }
        this.chatAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNewIntentReceived(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // The hash is checked first and equals confirms it, which selects one of three
            // actions: RefreshReplyMessage resets the bar, RefreshLinkPreview calls send, and
            // RefreshEvraLio refreshes the bar and opens the post panel. 65535 marks no match, so
            // unknown actions do nothing.
            char c = 65535;
            int hashCode = action.hashCode();
            if (hashCode != -437925709) {
                if (hashCode != 736462872) {
                    if (hashCode == 1275974377 && action.equals("RefreshEvraLio")) {
                        c = 2;
                    }
                } else if (action.equals("RefreshReplyMessage")) {
                    c = 0;
                }
            } else if (action.equals("RefreshLinkPreview")) {
                c = 1;
            }
            if (c != 0) {
                if (c == 1) {
                    this.emptyStateHelper.send();
                } else if (c == 2) {
                    this.emptyStateHelper.refresh();
                    this.chatActivity.getInputPanel().onPanelOpened(FancyKeyboardPopup.PanelType.POST_PANEL);
                }
            } else {
                this.emptyStateHelper.reset();
            }
        }
    }

    @Override
    public void onSelectionResult(MessageSender sender, Intent intent) {
        // Senders of type 40 send only when the intent carries a RequestCode extra other than -1,
        // and the input is cleared first; other types send straight away.
        if (sender.messageType == 40) {
            if (intent.getIntExtra("RequestCode", -1) != -1) {
                this.emptyStateHelper.setText("");
                sender.sendTo(this.chatId);
                return;
            }
            return;
        }
        sender.sendTo(this.chatId);
    }

    public void refreshChat(Token _chatId) {
        // Each branch ends by replacing the input bar. updateTitle runs for multicast chats with a
        // handler, except for groups in which the member can post.
        SyncItem ci = SyncCentral.getChatHandler(_chatId);
        if (ci == null || !ProtocolConstants.isMulticastToken(_chatId)) {
            if (ProtocolConstants.isUserToken(_chatId)) {
                SyncCentral.isStarred(_chatId);
            }
            this.emptyStateHelper = createInputHelper();
        } else if (canPostInChat() && ((ChannelContact) ci).isCurrentUserMember()) {
            if (!ProtocolConstants.isGroupToken(_chatId) && ((ChannelContact) ci).isCurrentUserMember()) {
                updateTitle();
            }
            this.emptyStateHelper = createInputHelper();
        } else {
            updateTitle();
            this.emptyStateHelper = createInputHelper();
        }
    }

    public final void showMenuAction(boolean show, int itemId) {
        // Attaches an intent carrying the chat id under SyncId before setting visibility; an item
        // that is not found is skipped.
        Intent destinationIntent = new Intent();
        ActivityLauncher.putIdToIntent(destinationIntent, "SyncId", this.chatId);
        MenuItem menuItem = this.toolbar.findMenuItem(itemId);
        if (menuItem != null) {
            menuItem.setIntent(destinationIntent);
            this.toolbar.setMenuItemVisible(itemId, show);
        }
    }

    @Override
    public int getMenuResource() {
        return R.menu.chat_activity;
    }

    public void onInputAction(EmojiEditText editText, ChatInputCallback.InputAction action, String text) {
        Token _chatId = this.chatId;
        // Camera opens dialog 1031; attach opens the attachment panel when sendable and the post
        // panel otherwise; create-poll starts the poll creator with the typed text and request
        // code 1039.
        switch (action) {
            case CAMERA:
                this.chatActivity.showDialog(1031, new Object[0]);
                return;
            case ATTACH:
                this.chatActivity.getInputPanel().openPanel(editText, isSendable() ? FancyKeyboardPopup.PanelType.ATTACHMENT_PANEL : FancyKeyboardPopup.PanelType.POST_PANEL, isSendable());
                return;
            case CREATE_POLL:
                PollSession ps = new PollSession();
                ps.message = text;
                ps.requestCode = 1039;
                ActivityLauncher.launchCreatorPoll(this.chatActivity, ps);
                return;
            case TYPING:
                // Typing status 27 goes out for every chat except poll and type-three ones, and
                // for a type-zero token only when it is in the contacts. The chat id string is
                // attached only for types one to three, otherwise null is sent.
                String toSend = null;
                if (_chatId.isTypeOneToThree()) {
                    toSend = _chatId.toString();
                }
                if (!(ProtocolConstants.isPollToken(_chatId) || ProtocolConstants.hasTypeThree(_chatId)) && (!_chatId.isTypeZero() || SyncService.INSTANCE.contacts.contains(_chatId))) {
                    SyncService.postNormal("SyncCentral.sendOnlineMessage", new SendStatusTask((byte) 27, _chatId, toSend));
                }
                return;
            default:
                return;
        }
    }
}
