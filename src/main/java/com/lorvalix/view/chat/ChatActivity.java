/*
 * Hosts a stack of chats in one activity. ChatListFragmentStackView owns the fragments and the
 * order of chat ids, while this class routes intents, back presses, task results and broadcasts to
 * the right fragment. "The current chat" always means the top of that stack, read through
 * getCurrentChatId, so an empty stack makes most actions do nothing. The PendingMessages store is
 * keyed by chat id, so clearing or counting a selection touches only that chat. Actions registered
 * in registerExtraActions arrive in onBroadcast, which sends each one to the top fragment, to one
 * named chat or to every chat on the stack.
 */
package com.lorvalix.view.chat;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.chat.action.ChatListFragment;
import app.chat.action.MessageListAdapter;
import app.chat.forward.ChannelFollowerCount;
import app.chat.forward.ChannelFollowersByChat;
import app.chat.forward.GroupExit;
import app.chat.forward.MessageForward;
import app.chat.forward.PollVotesBrowser;
import app.chat.forward.StickerPackListGet;
import app.chat.menu.ChatCache;
import app.chat.menu.ChatMenu;
import app.chat.menu.PendingMessages;
import app.chat.menu.SessionCache;
import app.chat.send.MessageSender;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.BrowserLauncher;
import app.image.BitmapFrameMarker;
import app.keyboard.panel.FancyKeyboardPopup;
import app.keyboard.panel.KeyboardCallback;
import app.media.ComparablePlayable;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.DataInput;
import evralio.cache.EvraLioEntry;

import com.lorvalix.R;
import com.lorvalix.view.base.keyboard.FancyKeyboardLayout;
import com.lorvalix.view.chat.chatfrag.ChatListFragmentStackView;

/**
 * The chat screen. Opened with the chat in "ChatId" (or "SyncId" from a launcher shortcut); each
 * chat opened from inside it (a poll's chat, a new intent) is pushed on the stack view as its own
 * ChatListFragment, and back pops them again. The keyboard panel is the root layout and is shared
 * by every chat of the stack; the message selection ("draft store") is kept per chat.
 */
public class ChatActivity extends ActionBarActivityBase implements ChannelFollowerCount.ChannelFollowerCountListener, KeyboardCallback.UITaskListener
{
    public ChatListFragmentStackView stackView;
    public FancyKeyboardLayout inputPanel;
    /**
     * Keyed by chat id and kept for the activity's lifetime; chats lower in the stack keep their
     * selections while another chat is on top.
     */
    public final PendingMessages draftStore = new PendingMessages();

    @Override
    public void registerExtraActions(IntentFilter filter, Bundle savedInstanceState)
    {
        registerPageHandler(new StickerPackListGet());
        registerPageHandler(new MessageForward());
        // Answers to this request arrive in deliver below.
        registerPageHandler(new ChannelFollowerCount());
        registerPageHandler(new GroupExit());
        registerPageHandler(new PollVotesBrowser());
        registerPageHandler(new ChannelFollowersByChat());

        setMenuHandler(new ChatMenu(this));

        // Every action listed here has a matching case in onBroadcast.
        filter.addAction("RefreshMessage");
        filter.addAction("RefreshMessages");
        filter.addAction("RefreshPoll");
        filter.addAction("RefreshAudioTrack");
        filter.addAction("RefreshReplyMessage");
        filter.addAction("RefreshLinkPreview");
        filter.addAction("RefreshEvraLio");
        filter.addAction("RefreshSingles");
        filter.addAction("RefreshGroup");
        filter.addAction("RefreshOnline");

        setContentView(R.layout.chat_activity);
        inputPanel = (FancyKeyboardLayout) findViewById(R.id.rootView);
        inputPanel.setup(this, this);
        stackView = (ChatListFragmentStackView) findViewById(R.id.chatStack);

        // After re-creation the fragment manager brings the fragments back itself; only the frames
        // and the stack of ids are rebuilt.
        if (savedInstanceState != null && savedInstanceState.getStringArray("chatStack") != null)
            stackView.restoreChatStack(savedInstanceState);
        else
            showChat(chatIdOf(getIntent()));
    }

    public static Token chatIdOf(Intent intent)
    {
        // ChatId takes precedence and SyncId is only a fallback; null from both makes showChat do
        // nothing.
        Token chatId = ActivityLauncher.parseJidExtra(intent, "ChatId");
        return chatId != null ? chatId : ActivityLauncher.parseJidExtra(intent, "SyncId");
    }

    /**
     * A chat opened after a forward or share (ChatLauncher's isFromShare) ends the selection of the
     * chat it was picked from.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that started
        // the activity.
        setIntent(intent);
        if (intent.getBooleanExtra("isFromShare", false))
            clearDraft();
        // The selection is cleared before the push, while the chat it belongs to is still on top.
        showChat(chatIdOf(intent));
    }

    /**
     * Pushes the chat over the current one; the chat already on top is left as it is.
     */
    public void showChat(Token chatId)
    {
        // A fragment is built on every call, but the recent-chat selection changes only when
        // pushChat reports a push.
        if (chatId != null && stackView.pushChat(chatId, ChatListFragment.newInstance(chatId)))
            SyncService.INSTANCE.recentChatCentral.setSelectedChat(chatId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The stack is written into the same bundle that registerExtraActions checks for a
        // chatStack array on re-creation.
        stackView.saveChatStack(outState);
    }

    public Token getCurrentChatId()
    {
        return stackView.getTopChatId();
    }

    public Token[] getChatStack()
    {
        return stackView.getChatStack();
    }

    public ChatListFragment getChatFragment(Token chatId)
    {
        return stackView.getChatFragment(chatId);
    }

    public MessageListAdapter getTopChatAdapter()
    {
        ChatListFragment fragment = stackView.getTopChatFragment();
        // Null while the stack holds no fragment.
        return fragment == null ? null : fragment.chatAdapter;
    }

    public String getTopChatTitle()
    {
        return SyncCentral.getDisplayLabel(getCurrentChatId());
    }

    public FancyKeyboardLayout getInputPanel()
    {
        return inputPanel;
    }

    public SessionCache getSession()
    {
        return SessionCache.getInstance();
    }

    public PendingMessages getDraftStore()
    {
        return draftStore;
    }

    /**
     * Drops the message selection of the current chat; its rows and bar are redrawn (also when
     * the caller took the selected messages out of it first, as delete does).
     */
    public void clearDraft()
    {
        Token chatId = getCurrentChatId();
        if (chatId != null)
        {
            // Removing by id drops this chat's whole selection at once; the other chats keep
            // theirs.
            draftStore.remove(chatId);
            ChatListFragment fragment = getChatFragment(chatId);
            if (fragment != null)
            {
                // Rows and action bar are redrawn so the selection marks and selection bar go
                // away.
                fragment.chatAdapter.notifyDataSetChanged();
                fragment.refreshActionBar();
            }
        }
    }

    /**
     * A selection is cleared first, then a stacked chat is popped. False when there was nothing to
     * go back from inside the screen.
     */
    public boolean handleBack()
    {
        Token chatId = getCurrentChatId();
        // For example, with two messages selected in the top chat, the first back clears them and
        // returns true, and the next back goes to the stack view.
        if (chatId != null && draftStore.count(chatId) > 0)
        {
            clearDraft();
            return true;
        }
        return stackView.handleBack(true);
    }

    @Override
    public void onBackPressed()
    {
        // An open keyboard panel closes first; then a selection or a stacked chat is handled
        // through handleBack, and only then does the activity's own back run.
        if (inputPanel.isPanelOpen())
            inputPanel.hide(false);
        else if (!handleBack())
            super.onBackPressed();
    }

    /**
     * A chat that is gone (a poll chat removed from the store) closes the screen when it was the
     * only one, else it is popped.
     */
    public void finishIfRemoved()
    {
        // False from popTopChat means no chat was popped, so the activity closes.
        if (!stackView.popTopChat())
            finish();
    }

    /**
     * Accepting a stranger (or a user's contact card): the user joins the contacts roster; its
     * answer takes the chat out of the strangers set, and the contact's refresh redraws the banner.
     */
    public void updateChatState(Token chatId)
    {
        // The chat is the only recipient; nothing in this class waits for the answer.
        ActivityLauncher.runTaskWithRecipients(getActivityId(), (byte) 63, new Token[]{chatId}, null);
    }

    /**
     * Sends the picked post into the chat.
     */
    public void sendPost(BitmapFrameMarker post, Token chatId)
    {
        // The post must be an EvraLioEntry; any other BitmapFrameMarker fails the cast with a
        // ClassCastException.
        ActivityLauncher.handleSharedPost(this, ((EvraLioEntry) post).evraLioId, chatId, null, null);
    }

    /**
     * A post picked by someone who may not send it: its form opens to be filled in.
     */
    public void openReportDialog(BitmapFrameMarker post, Token chatId)
    {
        // Same cast rule as sendPost; chatId is not read.
        ActivityLauncher.launchSelectorForm(this, ((EvraLioEntry) post).evraLioId);
    }

    /**
     * A panel picked in the keyboard popup is opened: the sticker pages are built again (a pack
     * downloaded in the shop shows), the post list is refreshed.
     */
    @Override
    public void onPanelSelected(FancyKeyboardPopup.PanelType panelType)
    {
        // Only passes the panel type on to the input panel; the three listeners below do nothing.
        inputPanel.onPanelOpened(panelType);
    }

    @Override
    public void onPanelOpenChanged(boolean open)
    {
    }

    @Override
    public void onPanelDismissed()
    {
    }

    @Override
    public void onBottomVisibilityChanged(boolean visible)
    {
    }

    @Override
    public void onBroadcast(Intent intent)
    {
        String action = intent.getAction();
        // Intents without an action are ignored, and actions without a case pass through the
        // switch with no effect.
        if (action == null)
            return;
        switch (action)
        {
            case "RefreshSingle":
            case "RefreshSingles":
            case "RefreshGroup":
                // A contact changed (a stranger accepted, a user newly known, a group left): the
                // bars follow.
                for (Token chatId : getChatStack())
                {
                    // A chat id with no fragment is skipped.
                    ChatListFragment fragment = getChatFragment(chatId);
                    if (fragment != null)
                        fragment.refreshActionBar();
                }
                break;
            case "RefreshOnline":
                // Presence or typing of a chat: its subtitle follows.
                ChatListFragment chat = getChatFragment(chatIdOf(intent));
                // Only the chat named by the intent's ChatId or SyncId updates its subtitle, and
                // only if it is on the stack.
                if (chat != null)
                    chat.updateSubtitle();
                break;
            case "RefreshPoll":
                // A poll can show in any chat of the stack.
                for (Token chatId : getChatStack())
                {
                    ChatListFragment fragment = getChatFragment(chatId);
                    if (fragment != null)
                        fragment.chatAdapter.handleRefreshIntent(intent);
                }
                break;
            case "RefreshMessage":
            case "RefreshMessages":
            case "RefreshAudioTrack":
                // Message and audio updates are handed to the stack view, which routes them.
                stackView.forwardIntent(intent);
                break;
            case "RefreshReplyMessage":
            case "RefreshLinkPreview":
            case "RefreshEvraLio":
                // Only the chat in view receives these three; chats lower in the stack do not.
                ChatListFragment top = stackView.getTopChatFragment();
                if (top != null)
                    top.onNewIntentReceived(intent);
                break;
        }
    }

    /**
     * The title's tap opens the info screen of the chat on top.
     */
    @Override
    public void onTitleClick()
    {
        // Opening the info screen is posted to SyncService rather than done here; nothing happens
        // with an empty stack.
        Token chatId = getCurrentChatId();
        if (chatId != null)
            SyncService.postNormal("ChatActivity.openInfo", new BrowserLauncher(chatId, true, getActivityId()));
    }

    @Override
    public void onTaskResult(MessageSender items, Intent intent)
    {
        // Results go to the top chat; with no fragment on top they are dropped.
        ChatListFragment top = stackView.getTopChatFragment();
        if (top != null)
            top.onSelectionResult(items, intent);
    }

    @Override
    public ComparablePlayable getSendOptions()
    {
        return ChatCache.getEntry(getCurrentChatId());
    }

    @Override
    public void deliver(ChannelFollowerCount request, Intent i, DataInput in)
    {
        // The channel comes from the SyncId extra; if it cannot be parsed, the long in the answer
        // is never read.
        Token channelId = ActivityLauncher.pollIdFromString(i.getStringExtra("SyncId"));
        if (channelId == null)
            return;
        // One long is read as the follower count and cached before the channel's fragment, if it
        // is on the stack, redraws its subtitle.
        SyncService.INSTANCE.cacheManager.channelStrings.putCount(channelId, in.readLong());
        ChatListFragment fragment = getChatFragment(channelId);
        if (fragment != null)
            fragment.updateSubtitle();
    }

    @Override
    public void retry()
    {
        // The chat on top is passed to ensureCount; an empty stack skips it.
        Token chatId = getCurrentChatId();
        if (chatId != null)
            SyncService.INSTANCE.cacheManager.channelStrings.ensureCount(chatId);
    }
}
