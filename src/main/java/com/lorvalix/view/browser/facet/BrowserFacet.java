/*
 * Extends the contact info screen for an enterprise. It registers the exit and transfer handlers
 * and retitles the toolbar. Ownership is decided from the chat handler being a FacetRecord, and it
 * drives both canEdit and which last row the menu gets. FacetAdapter draws row types 33 and 68 as
 * text rows and routes their clicks to the exit dialog or the contact picker. Row 63 opens the
 * labels dialog.
 */
package com.lorvalix.view.browser.facet;

import android.content.IntentFilter;
import android.view.ViewGroup;

import com.lorvalix.R;

import app.browser.viewholder.SelectableViewHolder;
import app.browser.viewholder.TextViewHolder;
import app.chat.forward.FacetExit;
import app.chat.forward.FacetTransferAdmin;
import app.contact.activity.BaseContactActivity;
import app.facet.db.FacetRecord;
import app.library.tree.ItemContainer;
import app.library.tree.ItemType;
import app.library.tree.SingleItem;
import app.sync.model.SyncItem;
import app.sync2.SyncCentral;
import app.ui.util.ActivityLauncher;
import app.util.SetMap;

import java.util.List;

/**
 * Info screen of an enterprise: its header and media, labels and clear chat. Its owner hands the
 * enterprise over to another contact; anyone else may leave it.
 */
public class BrowserFacet extends BaseContactActivity {

    @Override
    public void registerActions(IntentFilter filter) {
        registerPageHandler(new FacetExit());
        registerPageHandler(new FacetTransferAdmin());
    }

    /**
     * The base titles only people, groups and channels; an enterprise's screen is titled as one.
     */
    @Override
    public void createToolbar(int resId) {
        super.createToolbar(resId);
        getToolbar().setTitle(getString(R.string.str_enterprise));
    }

    public boolean isOwnedByMe() {
        // With no contact, or with a handler that is not a FacetRecord, the user is not the owner.
        // Editing then stays off and the leave row is shown.
        SyncItem item = contact == null ? null : SyncCentral.getChatHandler(contact);
        return item instanceof FacetRecord && ((FacetRecord) item).isOwnedByMe();
    }

    @Override
    public boolean canEdit() {
        return isOwnedByMe();
    }

    @Override
    public ContactRecyclerAdapter createAdapter() {
        return new FacetAdapter();
    }

    @Override
    public void addMenuItems(List<ItemContainer> items) {
        if (contact == null) {
            return;
        }
        // Row 63 and a TYPE_43 row are added only when the contact has local labels. A missing or
        // empty set adds neither.
        SetMap labels = SyncCentral.findLocalEntry(contact);
        if (labels != null && labels.size() > 0) {
            items.add(new SingleItem(ItemType.TYPE_63));
            items.add(new SingleItem(ItemType.TYPE_43));
        }
        items.add(new SingleItem(ItemType.TYPE_58));
        items.add(new SingleItem(ItemType.TYPE_43));
        // 68 hands the enterprise over, 33 leaves it.
        items.add(new SingleItem(isOwnedByMe() ? new ItemType(68) : ItemType.TYPE_33));
    }

    /**
     * The new owner is picked among the contacts; the pick comes back as 1058.
     */
    public void transferAdmin() {
        ActivityLauncher.startContactPicker(this, 4, 1058, null, contact);
    }

    public class FacetAdapter extends ContactRecyclerAdapter {

        @Override
        public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Both action rows are built as TextViewHolder, because bindSpecialItem casts them to
            // that type. The two view-type checks must stay in step.
            if (viewType == 33 || viewType == 68) {
                return new TextViewHolder(parent, this);
            }
            return super.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void bindSpecialItem(SelectableViewHolder holder, ItemType type) {
            if (type.code == 33) {
                TextViewHolder viewHolder = (TextViewHolder) holder;
                viewHolder.setSubHead(resources().getString(R.string.str_exit_facet));
                viewHolder.setSubHeadIcon(R.drawable.ic_ab_exit, resources().getColor(R.color.syncapp_action_3));
                // The leave row is tinted syncapp_action_3 in both icon and text, over a
                // transparent background.
                viewHolder.setSubHeadStyle(resources().getColor(R.color.syncapp_action_3), resources().getColor(android.R.color.transparent), 16);
            } else if (type.code == 68) {
                TextViewHolder viewHolder = (TextViewHolder) holder;
                viewHolder.setSubHead(resources().getString(R.string.str_transfer_admin));
                // The transfer row only sets its text and icon and keeps the default sub-head
                // style.
                viewHolder.setSubHeadIcon(R.drawable.ic_ab_person_add, resources().getColor(R.color.color_primary));
            } else {
                super.bindSpecialItem(holder, type);
            }
        }

        @Override
        public void onItemLongClick(SelectableViewHolder holder, int position, boolean isLongPress) {
            // Actions are chosen by view type. Any type not handled here goes to the base adapter.
            int viewType = holder.getItemViewType();
            if (viewType == 63) {
                // The labels are looked up again at click time, not taken from when the menu was
                // built.
                showLabelsDialog(SyncCentral.findLocalEntry(contact));
            } else if (viewType == 33) {
                SyncCentral.showExitOrDeleteDialog(BrowserFacet.this, true, contact);
            } else if (viewType == 68) {
                transferAdmin();
            } else {
                super.onItemLongClick(holder, position, isLongPress);
            }
        }
    }
}
