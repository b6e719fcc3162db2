/*
 * Reuses the group info screen and changes what differs for a channel. It registers three extra
 * page handlers, whose replies reach the two deliver methods. Those methods store follower counts
 * in the cache's channelStrings and store the channel contact, then redraw. Adding or removing
 * people goes through the group-admin requests, so the members handled here are the hosts.
 */
package com.lorvalix.view.browser.channel;

import android.content.Intent;
import android.content.IntentFilter;

import com.lorvalix.R;

import app.browser.channels.ChannelItem;
import app.chat.forward.ChannelFollowerCount;
import app.chat.forward.ChannelGet;
import app.chat.forward.ChannelFollowersBySync;
import app.sync.request.GroupAdminAddRequest;
import app.sync.request.GroupAdminRemoveRpc;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.notify.contact.ContactEntry;
import app.ui.util.ActivityLauncher;
import contact.DataInput;
import app.token.Token;

import com.lorvalix.view.browser.group.BrowserGroup;

/**
 * Info screen of a channel: like a group, but the people in it are its hosts, who post, and its
 * followers, who only read. Hosts see the follower count and open the followers from it.
 */
public class BrowserChannel extends BrowserGroup implements ChannelFollowerCount.ChannelFollowerCountListener,
        ChannelGet.ChannelGetListener {

    @Override
    public void registerActions(IntentFilter filter) {
        super.registerActions(filter);
        // These handlers sit next to the group's own, which is why super runs first. Each reply is
        // routed to the matching deliver override below.
        registerPageHandler(new ChannelFollowersBySync());
        registerPageHandler(new ChannelFollowerCount());
        registerPageHandler(new ChannelGet());
    }

    @Override
    public boolean isChannel() {
        return true;
    }

    /**
     * A follower is not in the host list, so only a channel the user has left counts as left: one
     * only previewed (archived), or one that left the user's chats (flagged orphan).
     */
    @Override
    public String getSubHeadText() {
        // No subhead is shown when there is no contact yet, or when the channel is neither
        // archived nor flagged. Either flag alone is enough to show the "not a member" text.
        if (contact == null || !SyncCentral.isArchived(contact) && !SyncCentral.isFlagged(contact)) {
            return null;
        }
        return getString(R.string.str_you_are_not_a_member);
    }

    /**
     * The refreshed follower count is kept and the list redrawn with it.
     */
    @Override
    public void deliver(ChannelFollowerCount request, Intent intent, DataInput in) {
        // The id is taken from the intent's SyncId extra. If it does not parse, the count is not
        // stored, but the list is still redrawn.
        Token channelId = ActivityLauncher.pollIdFromString(intent.getStringExtra("SyncId"));
        if (channelId != null) {
            // The body of the reply is read as a single long, which is the follower count.
            SyncService.INSTANCE.cacheManager.channelStrings.putCount(channelId, in.readLong());
        }
        // This resets inviteSent and rebuilds, the same two steps as retry.
        inviteSent = false;
        rebuildList();
    }

    /**
     * The channel as the server keeps it (asked for once a host is added) is kept on the device:
     * its hosts with their role, and its follower count. The list is redrawn with them.
     */
    @Override
    public void deliver(ChannelGet request, Intent intent, DataInput in) {
        // A null reply stores nothing but still refreshes the screen.
        if (in != null) {
            ChannelItem channel = new ChannelItem(in, 0);
            SyncService.INSTANCE.contacts.acceptContact((ContactEntry) channel.channel);
            SyncService.INSTANCE.cacheManager.channelStrings.putCount(channel.chatId, channel.followers);
        }
        refresh();
    }

    @Override
    public void retry() {
        inviteSent = false;
        rebuildList();
    }

    /**
     * The picked contacts become hosts.
     */
    @Override
    public void addContacts(Token[] selected) {
        // Picked contacts are sent in one admin-add request together with the current channel
        // contact.
        new GroupAdminAddRequest(getActivityId(), contact, selected).send();
    }

    @Override
    public void removeMember(Token host) {
        // Taking away a host sends the admin-remove call for that single token.
        new GroupAdminRemoveRpc(getActivityId(), contact, host).send();
    }
}
