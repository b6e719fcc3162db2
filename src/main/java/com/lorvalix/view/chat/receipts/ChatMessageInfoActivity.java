/*
 * Hosts a ChatMessageInfoFragment for the chat, poll and message row given in the launching
 * intent. It registers page handlers and broadcast actions, then adds the fragment unless one
 * already exists. Local call results and broadcasts are passed to the current content fragment.
 * Channel and add-channel deliveries update that fragment's sub-poll report when it is a
 * ChatMessageInfoFragment.
 */
package com.lorvalix.view.chat.receipts;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import app.chat.forward.ChannelGet;
import app.chat.forward.DeepLinkGet;
import app.chat.forward.PollVotesBrowser;
import app.chat.forward.PollVotesMatchAll;
import app.chat.forward.SingleAddChannels;
import app.chat.messageinfo.ChatMessageInfoFragment;
import app.chat.poll.PollDialog;
import app.browser.channels.ChannelItem;
import app.contact.activity.BaseToolbarFragment;
import app.contact.activity.ActionBarActivityBase;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.DataInput;

import com.lorvalix.R;

public class ChatMessageInfoActivity extends ActionBarActivityBase implements ChannelGet.ChannelGetListener, SingleAddChannels.SingleAddChannelsListener, DeepLinkGet.DeepLinkListener
{
    public Token chatId, pollId;
    public long msgRowId;

    @Override
    public void registerExtraActions(IntentFilter intentFilter, Bundle savedInstanceState)
    {
        registerPageHandler(new ChannelGet());
        registerPageHandler(new SingleAddChannels());
        registerPageHandler(new DeepLinkGet());

        registerPageHandler(new PollVotesMatchAll());
        registerPageHandler(new PollVotesBrowser());

        intentFilter.addAction("RefreshMessageReceipt");

        intentFilter.addAction("PreviewedChannelAdded");
        intentFilter.addAction("RefreshGroup");

        intentFilter.addAction("RefreshGroup");
        intentFilter.addAction("RefreshReport");

        setContentView(R.layout.activity_chat_message_info);

        // The ids are read before the early return, so they are set even when a restored fragment
        // is kept.
        chatId = ActivityLauncher.parseJidExtra(getIntent(), "ChatId");
        pollId = ActivityLauncher.parseJidExtra(getIntent(), "PollId");
        // -1 when the intent has no "MsgRowId".
        msgRowId = getIntent().getLongExtra("MsgRowId", -1);

        // A new fragment is added only when none exists yet, e.g. one restored from saved state.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null)
            return;

        Fragment chatMessageInfoFragment = new ChatMessageInfoFragment();
        Bundle args = new Bundle();
        ActivityLauncher.putJid(args, "ChatId", chatId);
        ActivityLauncher.putJid(args, "PollId", pollId);
        args.putLong("MsgRowId", msgRowId);
        chatMessageInfoFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, chatMessageInfoFragment, null);
        fragmentTransaction.commit();
    }

    @Override
    public void onLocalCallResult(Intent intent)
    {
        // The content fragment is assumed to be a BaseToolbarFragment; a null fragment is skipped.
        BaseToolbarFragment active = (BaseToolbarFragment)getContentFragment();

        if (active != null)
            active.handleIntent(intent);
    }

    @Override
    public void onBroadcast(Intent intent)
    {
        BaseToolbarFragment active = (BaseToolbarFragment)getContentFragment();
        if (active != null)
            active.onNewIntentReceived(intent);
    }

    @Override
    public void notifyReady()
    {
        Fragment f = getContentFragment();

        if (f != null && f instanceof ChatMessageInfoFragment)
            PollDialog.shareAndDismiss();
    }

    @Override
    public void deliver(ChannelGet sender, Intent response, DataInput data)
    {
        Fragment f = getContentFragment();

        // The delivery is ignored unless the content fragment is a ChatMessageInfoFragment.
        if (f != null && f instanceof ChatMessageInfoFragment)
        {
            ChatMessageInfoFragment fragment = (ChatMessageInfoFragment)f;
            // The received data is stored as the sub-poll report before the receipts are reloaded
            // from the fragment's own ids and flag.
            fragment.subPollReport = new ChannelItem(data, 0);
            ChatMessageInfoFragment.loadReceipts(fragment.accountId, fragment.msgRowId, fragment.chatJid, fragment.pollJid, fragment.showSubPollReport);
        }
    }

    @Override
    public void deliver(SingleAddChannels sender, Intent response, DataInput data)
    {
        Fragment f = getContentFragment();

        // After a channel is added, the fragment reloads its sub-poll report.
        if (f != null && f instanceof ChatMessageInfoFragment)
            ((ChatMessageInfoFragment)f).loadSubPollReport();
    }
}
