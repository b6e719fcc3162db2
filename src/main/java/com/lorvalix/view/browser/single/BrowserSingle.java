/*
 * Info screen for one contact on top of the base contact activity. The base shows the header and
 * common rows, and this class appends its own rows through addMenuItems. It supplies a
 * SingleAdapter for long presses on rows and answers the toolbar's chat and call actions. Editing,
 * chatting and the extra rows all depend on whether the contact equals
 * ActivityLauncher.getSingleUserId. The SingleUpdate handler reports edits back, and deliver
 * refreshes and shows a toast.
 */
package com.lorvalix.view.browser.single;

import android.content.Intent;
import android.content.IntentFilter;

import com.lorvalix.R;

import app.browser.viewholder.SelectableViewHolder;
import app.chat.forward.SingleUpdate;
import app.contact.activity.ActionToolbar;
import app.contact.activity.BaseContactActivity;
import app.library.tree.ItemContainer;
import app.library.tree.ItemType;
import app.library.tree.SingleItem;
import app.model.ref.Version;
import app.notify.contact.ChatContact;
import app.sync.model.SyncItem;
import app.sync2.SyncCentral;
import app.ui.AndroidUtils;
import app.ui.contact.ContactCallMenu;
import app.ui.util.ActivityLauncher;
import app.util.SetMap;

import java.util.List;

/**
 * Info screen of one person: the header, media strip and mute row of the base screen, then the
 * labels and clear-chat rows. The toolbar opens the chat with the person or offers to call the
 * person's number. Only the user's own info can be edited.
 */
public class BrowserSingle extends BaseContactActivity implements ActionToolbar.ChatAction, ActionToolbar.CallAction,
        SingleUpdate.SingleUpdateListener {

    @Override
    public void registerActions(IntentFilter filter) {
        registerPageHandler(new SingleUpdate());
    }

    @Override
    public boolean canEdit() {
        // False for anyone but the user, and false while contact is null.
        return ActivityLauncher.getSingleUserId().equals(contact);
    }

    @Override
    public ContactRecyclerAdapter createAdapter() {
        return new SingleAdapter();
    }

    /**
     * Labels appear only when some are defined for the contact; the user's own screen has neither
     * row.
     */
    @Override
    public void addMenuItems(List<ItemContainer> items) {
        // No rows are added for a missing contact or on the user's own screen.
        if (contact == null || ActivityLauncher.getSingleUserId().equals(contact)) {
            return;
        }
        SetMap labels = SyncCentral.findLocalEntry(contact);
        // The TYPE_63 row and the item after it appear only when the contact has at least one
        // local label. The TYPE_58 pair is added for every other contact.
        if (labels != null && labels.size() > 0) {
            items.add(new SingleItem(ItemType.TYPE_63));
            items.add(new SingleItem(ItemType.TYPE_43));
        }
        items.add(new SingleItem(ItemType.TYPE_58));
        items.add(new SingleItem(ItemType.TYPE_43));
    }

    @Override
    public boolean openChat() {
        // Chatting with oneself is refused; false tells the caller the action was not taken.
        if (contact == null || ActivityLauncher.getSingleUserId().equals(contact)) {
            return false;
        }
        ActivityLauncher.openChat(this, contact, false, false);
        return true;
    }

    @Override
    public boolean call() {
        String number = getPhoneNumber();
        // Without a valid number no call menu appears and false is returned.
        if (number == null) {
            return false;
        }
        new ContactCallMenu(this, number, null).showCallOptions();
        return true;
    }

    /**
     * The person's phone number as shown, or null when it is not known.
     */
    public String getPhoneNumber() {
        SyncItem item = contact == null ? null : SyncCentral.getChatHandler(contact);
        // A missing contact and a chat handler that is not a ChatContact both give null, as does a
        // stats value that is absent or not valid.
        if (!(item instanceof ChatContact)) {
            return null;
        }
        Version stats = ((ChatContact) item).stats;
        return stats == null || !stats.isValid() ? null : stats.toString();
    }

    /**
     * An update of the user's own name or status came back; 11 is the name and 12 the status.
     */
    @Override
    public void deliver(Intent intent) {
        // Every answer refreshes; only the two fields named get a toast, so any other
        // RpcProgressId refreshes silently.
        refresh();
        String field = intent.getStringExtra("RpcProgressId");
        if (String.valueOf(11).equals(field)) {
            AndroidUtils.makeCenteredToast(getString(R.string.arg_updated, getString(R.string.str_name)));
        } else if (String.valueOf(12).equals(field)) {
            AndroidUtils.makeCenteredToast(getString(R.string.arg_updated, getString(R.string.str_status)));
        }
    }

    public class SingleAdapter extends ContactRecyclerAdapter {

        @Override
        public void onItemLongClick(SelectableViewHolder holder, int position, boolean isLongPress) {
            // Rows of view type 63 open the labels dialog with the same local entry that
            // addMenuItems checked; all other rows keep the base behaviour.
            if (holder.getItemViewType() == 63) {
                showLabelsDialog(SyncCentral.findLocalEntry(contact));
            } else {
                super.onItemLongClick(holder, position, isLongPress);
            }
        }
    }
}
