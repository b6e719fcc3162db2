/*
 * Group info screen built on the shared members fragment, with two maps: admins and members.
 * checkContactLoaded refills both maps from the group record and its roster on every refresh, and
 * every permission check reads them. Edits never touch the maps directly: addContacts and
 * removeMember only send RPCs. The registered page handlers bring the server's answer back,
 * deliver calls refresh, and the maps are rebuilt from the new state. The context menu handler
 * asks this fragment for canEdit and getSubHeadText, so the menu and the screen agree.
 */
package com.lorvalix.view.browser.group;

import android.content.Intent;
import android.content.IntentFilter;
import android.view.ContextMenu;

import com.lorvalix.R;

import app.chat.forward.GroupAdminAdd;
import app.chat.forward.GroupAdminRemove;
import app.chat.forward.GroupExit;
import app.chat.forward.GroupMembersUpdate;
import app.chat.forward.GroupUpdate;
import app.contact.activity.BaseMembersFragment;
import app.db.roster.RosterFilter;
import app.library.tree.SourceItem;
import app.notify.contact.ChannelContact;
import app.sync.model.SyncItem;
import app.sync.request.GroupAdminRemoveRpc;
import app.sync.request.GroupMembersUpdateRpc;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import contact.DataInput;

/**
 * Info screen of a group: its header and media, the member list with its admins, invite link,
 * labels, clear chat and exit. Admins edit the name, description and photo, add members and
 * remove them; the changes go to the server and come back as a group refresh.
 */
public class BrowserGroup extends BaseMembersFragment implements GroupUpdate.GroupUpdateListener {

    @Override
    public void registerActions(IntentFilter filter) {
        // One handler for each kind of group answer this screen listens for: update, member
        // change, admin added, admin removed and exit.
        registerPageHandler(new GroupUpdate());
        registerPageHandler(new GroupMembersUpdate());
        registerPageHandler(new GroupAdminAdd());
        registerPageHandler(new GroupAdminRemove());
        registerPageHandler(new GroupExit());
    }

    /**
     * Admins are the ones who may change the group.
     */
    @Override
    public boolean canEdit() {
        // Reads the admins map, so it stays false until checkContactLoaded has filled it, and for
        // any user missing from the record's adminIds.
        return admins.containsKey(ActivityLauncher.getSingleUserId());
    }

    /**
     * Shown in place of the edit rows once the user is no longer in the group (not in its member
     * roster, or the group left the user's chats, which flags it orphan); the exit row then
     * deletes the group from this device.
     */
    @Override
    public String getSubHeadText() {
        // By precedence this reads contact == null || (member && not flagged). The result is null,
        // meaning no banner, both before the group is loaded and for a member of an unflagged
        // group. The menu handler takes null as leave to offer removal.
        if (contact == null || isMember(ActivityLauncher.getSingleUserId()) && !SyncCentral.isFlagged(contact)) {
            return null;
        }
        return getString(R.string.str_you_are_not_a_member);
    }

    public boolean isMember(Token id) {
        return admins.containsKey(id) || members.containsKey(id);
    }

    /**
     * Reads the admins from the group record and the other members from the group's member
     * roster, each time the screen is refreshed.
     */
    @Override
    public boolean checkContactLoaded(SyncItem item) {
        if (!super.checkContactLoaded(item)) {
            return false;
        }
        // Both maps are cleared first, so someone removed on the server does not linger from the
        // last load.
        admins.clear();
        members.clear();
        // The cast needs the loaded item to be a ChannelContact; a record without adminIds leaves
        // the admins map empty.
        Token[] adminIds = ((ChannelContact) item).adminIds;
        if (adminIds != null) {
            for (Token id : adminIds) {
                admins.put(id, new SourceItem(id));
            }
        }
        for (Token id : ((RosterFilter) SyncService.INSTANCE.rosterGroupSingle.getFilter(contact)).getUsers()) {
            // Admins are also in the roster, and skipping them keeps every id in exactly one map.
            // For example, roster {A, B, C} with adminIds {A} gives admins {A} and members {B, C}.
            if (!admins.containsKey(id)) {
                members.put(id, new SourceItem(id));
            }
        }
        return true;
    }

    /**
     * The picker leaves out the contacts already in, so its selection is only added.
     */
    @Override
    public void handleActivityResult(int requestCode, Intent intent) {
        // Only request 1012 is handled here; every other code goes to the base class unchanged.
        if (requestCode == 1012) {
            Token[] selected = ActivityLauncher.parseIds(intent.getStringArrayExtra("Selection"));
            // A pick that yields no ids parses to null and sends nothing.
            if (selected != null) {
                addContacts(selected);
            }
        } else {
            super.handleActivityResult(requestCode, intent);
        }
    }

    @Override
    public void addContacts(Token[] selected) {
        // All picked ids go in one RPC; the maps change only when the answer leads to a refresh.
        new GroupMembersUpdateRpc(getActivityId(), contact, selected, null).send();
    }

    @Override
    public void removeContacts(Token[] selected) {
        // Unlike adding, every id gets its own RPC through removeMember, so admins and plain
        // members in one selection take different requests.
        if (selected != null) {
            for (Token id : selected) {
                removeMember(id);
            }
        }
    }

    /**
     * An admin loses the admin role first; a member leaves the group.
     */
    @Override
    public void removeMember(Token member) {
        if (admins.containsKey(member)) {
            new GroupAdminRemoveRpc(getActivityId(), contact, member).send();
        } else {
            new GroupMembersUpdateRpc(getActivityId(), contact, null, member).send();
        }
    }

    @Override
    public MemberMenuHandler createMenuListener() {
        return new GroupMemberMenuHandler(this);
    }

    /**
     * A name, description or photo change came back; the group refresh that follows redraws the
     * header.
     */
    @Override
    public void deliver(GroupUpdate request, Intent intent, DataInput in) {
        refresh();
    }

    public static class GroupMemberMenuHandler extends MemberMenuHandler {

        public GroupMemberMenuHandler(BrowserGroup group) {
            super(group);
        }

        /**
         * Everyone may open a member's info or chat with the member; admins may also remove the
         * member. The user's own row offers their info alone.
         */
        @Override
        public void addContactMenuItems(ContextMenu menu, Token contactId) {
            BrowserGroup group = (BrowserGroup) activity;
            if (contactId == null) {
                return;
            }
            Intent intent = new Intent();
            // Every item carries this same intent, holding the member's token under ContactId;
            // only the item labels tell them apart.
            ActivityLauncher.putEncodedUserExtra(intent, "ContactId", contactId);
            menu.setHeaderTitle(SyncCentral.getDisplayLabel(contactId));
            menu.add(R.string.str_view_info).setIntent(intent);
            // The user's own row offers only their info, which is their profile.
            if (Token.equalsNullSafe(ActivityLauncher.getSingleUserId(), contactId)) {
                return;
            }
            menu.add(R.string.str_send_message).setIntent(intent);
            // Removal needs admin rights and a current membership, so an admin of a flagged group
            // gets no removal item.
            if (group.canEdit() && group.getSubHeadText() == null) {
                // Follows the same split as removeMember, keyed on the admins map.
                int label = group.admins.containsKey(contactId) ? R.string.str_remove_admin : R.string.str_remove_member;
                menu.add(label).setIntent(intent);
            }
        }
    }
}
