/*
 * Drives the create-group screen on top of a members list. The current user starts as the only
 * admin, and picked contacts join members for groups or admins for channels, with each change
 * rebuilding the list. done checks the name; for groups it then merges the "Selection" extra and
 * calls removeContacts, which checks size limits and returns name, status, facet, photo path,
 * settings, the exchange flag and the member and admin ids in the result intent. Pressing back
 * with pending edits asks whether to discard them.
 */
package com.lorvalix.view.creator.group;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

import app.ui.util.ActivityLauncher;
import app.library.tree.SourceItem;
import app.sync2.SyncCentral;
import app.contact.activity.BaseMembersFragment;
import app.contact.activity.ActionToolbar;
import app.model.ref.SearchKey;
import app.token.Token;
import app.util.Utils;

import com.lorvalix.R;

import java.io.File;

public class CreatorGroup extends BaseMembersFragment implements ActionToolbar.DoneAction {

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public void addCurrentUser() {
        // Registers the current user as an admin before the base method runs, so admins holds one
        // entry on a fresh screen; onBackPressed relies on that count.
        Token userId = ActivityLauncher.getSingleUserId();
        admins.put(userId, new SourceItem(userId));

        super.addCurrentUser();
    }

    @Override
    public void updateSettings(SearchKey settings) {
        if (!Utils.equalsSafe(this.settings, settings)) {
            this.settings = settings;
            this.adapter.refresh();
        }
    }

    @Override
    public void registerActions(IntentFilter filter) {
        // Do nothing
    }

    @Override
    public void done() {
        // Trims title in place, so the stored name keeps no surrounding spaces; a null or blank
        // title stops here with a toast.
        if (title == null || (title = title.trim()).isEmpty()) {
            showToast(getString(R.string.str_enter_name));
            return;
        }

        if (isChannel()) {
            addAdmin();
        } else {
            // removeContacts is called even when the extra is absent; given null, it only shows a
            // toast if the group has no members.
            Token[] selectIds = ActivityLauncher.getPollIdsExtra(getIntent(), "Selection");
            if (selectIds != null) {
                addContacts(selectIds);
            }

            removeContacts(selectIds);
        }
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    @Override
    public void createToolbar(int toolbarResId) {
        super.createToolbar(toolbarResId);

        Menu menu = getToolbar().toolbar.getMenu();
        menu.removeItem(R.id.menu_contact_add_icon);
        menu.removeItem(R.id.menu_admin_add);

        this.getToolbar().setTitle(this.getString(R.string.str_create_group));
    }

    @Override
    public void updateTitle(String title) {
        this.title = title;
    }

    @Override
    public void updateStatus(String status) {
        this.status = status;
    }

    @Override
    public void setPhotoFile(File file) {
        photoFile = file;
        getToolbar().refreshMenuItems();
    }

    @Override
    public BaseMembersFragment.MemberMenuHandler createMenuListener() {
        return new MemberContextMenuHandler(this);
    }

    @Override
    public void onBackPressed() {
        // A title, a photo, any member, or an admin count other than the single starting user each
        // count as unsaved input. For example, if the user only typed a name, title is non-null
        // and the prompt appears.
        if (title != null || photoFile != null || !members.isEmpty() || admins.size() != 1) {
            DialogInterface.OnClickListener discardListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            };

            DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // For channels, the save choice does nothing here and the screen stays open.
                    if (!isChannel()) {
                        done();
                    }
                }
            };

            ActivityLauncher.showAlert(this, this.getString(R.string.str_discard_changes), discardListener, saveListener, null);
        } else {
            super.onBackPressed();
        }
    }

    public static class MemberContextMenuHandler extends MemberMenuHandler {

        public MemberContextMenuHandler(CreatorGroup group) {
            super(group);
        }

        @Override
        public void addContactMenuItems(ContextMenu contextMenu, Token contactId) {
            // The current user gets no context menu entry, so they cannot remove themselves here.
            if (!Token.equalsNullSafe(ActivityLauncher.getSingleUserId(), contactId)) {
                Intent i = new Intent();
                ActivityLauncher.putEncodedUserExtra(i, "ContactId", contactId);

                contextMenu.setHeaderTitle(SyncCentral.getDisplayLabel(contactId));

                // Contacts found in admins get the remove-admin label; all others get
                // remove-member.
                int label = ((CreatorGroup) activity).admins.containsKey(contactId)
                        ? R.string.str_remove_admin
                        : R.string.str_remove_member;

                MenuItem item = contextMenu.add(label);
                item.setIntent(i);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
    }

    @Override
    public void addContacts(Token[] contactIds) {
        boolean changed = false;

        // Channels put picked contacts in admins and groups put them in members. Ids already
        // present are skipped, and the list is rebuilt only if at least one id was new.
        if (isChannel()) {
            for (Token contactId : contactIds) {
                if (!admins.containsKey(contactId)) {
                    admins.put(contactId, new SourceItem(contactId));
                    changed = true;
                }
            }
        } else {
            for (Token contactId : contactIds) {
                if (!members.containsKey(contactId)) {
                    members.put(contactId, new SourceItem(contactId));
                    changed = true;
                }
            }
        }

        if (changed) {
            rebuildList();
        }
    }

    @Override
    public void removeMember(Token contactId) {
        // Removes the id from both maps, since it may be in either.
        members.remove(contactId);
        admins.remove(contactId);

        rebuildList();
    }

    @Override
    public void removeContacts(Token[] contactIds) {
        if (contactIds != null) {
            if (isChannel()) {
                // The limits apply to admins: more than 10 for a channel, or more than 5 for a
                // group, stops before any result is built.
                if (admins.size() > 10) {
                    showToast(getString(R.string.str_number_of_hosts_exceed_limit));
                    return;
                }
            } else if (admins.size() > 5) {
                showToast(getString(R.string.str_number_of_admins_exceed_limit));
                return;
            }

            // Extras go onto the launching intent itself, which is then returned as the result.
            Intent i = getIntent();
            i.putExtra("Name", this.title);
            i.putExtra("Status", this.status);
            i.putExtra("Facet", this.facet);

            i.putExtra("Image", (photoFile != null) ? photoFile.getPath() : null);
            i.putExtra("Config", settings.toKeyString());
            i.putExtra("IsExchange", exchangeEnabled);

            if (!isChannel()) {
                if (members.isEmpty()) {
                    showToast(getString(R.string.str_please_add_members));
                    return;
                } else if (members.size() > 500 - admins.size()) {
                    showToast(getString(R.string.str_number_of_members_exceed_limit));
                    return;
                }

                // Copies member keys in the map's iteration order.
                Token[] singleIds = new Token[members.size()];

                int index = 0;
                for (Token contactId : members.keySet()) {
                    singleIds[index++] = contactId;
                }
                ActivityLauncher.putEncodedUsersExtra(i, "Singles", singleIds);
            }

            Token[] adminIds = new Token[admins.size()];

            int index = 0;
            for (Token userId : admins.keySet()) {
                adminIds[index++] = userId;
            }
            ActivityLauncher.putEncodedUsersExtra(i, "Admins", adminIds);

            setResult(RESULT_OK, i);
            finish();
        } else if (!isChannel() && members.isEmpty()) {
            showToast(getString(R.string.str_please_add_members));
        }
    }
}
