package com.lorvalix.view.browser.channel;

import android.content.Intent;
import android.content.IntentFilter;

import com.lorvalix.R;

import app.chat.forward.ChannelFollowerCount;
import app.chat.forward.ChannelFollowersBySync;
import app.sync.request.GroupAdminAddRequest;
import app.sync.request.GroupAdminRemoveRpc;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;
import contact.DataInput;
import app.token.Token;

import com.lorvalix.view.browser.group.BrowserGroup;

/**
 * Info screen of a channel: like a group, but the people in it are its hosts, who post, and its
 * followers, who only read. Hosts see the follower count and open the followers from it.
 */
public class BrowserChannel extends BrowserGroup implements ChannelFollowerCount.ChannelFollowerCountListener {

    @Override
    public void registerActions(IntentFilter filter) {
        super.registerActions(filter);
        registerPageHandler(new ChannelFollowersBySync());
        registerPageHandler(new ChannelFollowerCount());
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
        Token channelId = ActivityLauncher.pollIdFromString(intent.getStringExtra("SyncId"));
        if (channelId != null) {
            SyncService.INSTANCE.cacheManager.channelStrings.putCount(channelId, in.readLong());
        }
        inviteSent = false;
        rebuildList();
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
        new GroupAdminAddRequest(getActivityId(), contact, selected).send();
    }

    @Override
    public void removeMember(Token host) {
        new GroupAdminRemoveRpc(getActivityId(), contact, host).send();
    }
}
