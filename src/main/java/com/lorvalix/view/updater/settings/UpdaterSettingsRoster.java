/*
 * Lists the contacts in one roster filter, chosen by the "RosterCode" intent extra, and offers an
 * Unblock action from a context menu. RosterAdapter turns each Token in the filter into a
 * SourceItem row. Each row shows the contact's label, and a display name when a starred chat entry
 * exists. A long press on a selected row opens the context menu, where RosterContextHandler adds
 * an Unblock entry carrying the first selected contact's id; choosing it calls
 * ActivityLauncher.unblockContact. The toolbar's add-contact icon opens the media picker with the
 * same roster code.
 */
package com.lorvalix.view.updater.settings;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

import app.sync.model.Starred;
import app.library.tree.Item;
import app.library.tree.ItemList;
import app.library.tree.ItemSet;
import app.library.tree.SourceItem;
import app.sync2.SyncCentral;
import app.notify.contact.ChatContact;
import app.db.roster.RosterFilter;
import app.token.Token;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;
import app.contact.activity.BaseMenuHandler;
import app.ui.selector.BaseActivity;
import app.browser.viewholder.ListItemHolder;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdaterSettingsRoster extends BaseActivity implements ActionToolbar.ContactAddIconAction {
    /**
     * Defaults to 0 when the extra is missing. The adapter, the toolbar's media picker and the
     * unblock call all use it.
     */
    public byte rosterCode;
    public RosterAdapter adapter;

    @Override
    public void addContactIcon() {
        // Called by the toolbar's add-contact icon; the roster code picks which list the picker
        // works with.
        ActivityLauncher.startMediaPicker(this, rosterCode);
    }

    @Override
    public void registerActions(IntentFilter filter) {
        filter.addAction("RefreshSingles");
        filter.addAction("RefreshSingle");

        // Read before the adapter is created, because the adapter's constructor builds its rows
        // from this code.
        rosterCode = getIntent().getByteExtra("RosterCode", (byte) 0);

        adapter = new RosterAdapter(this, rosterCode);
        // Context-menu creation and item handling for this screen go through this handler.
        setMenuHandler(new RosterContextHandler(this));

        setContentView(adapter.inflateView());
    }

    @Override
    public void createToolbar(int style) {
        super.createToolbar(style);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.PRIMARY);
    }

    @Override
    public void onAfterBroadcast() {
        // Only redraws; the rows are rebuilt by the adapter's handleIntent.
        adapter.refreshOnIdle();
    }

    @Override
    public void onBroadcast(Intent intent) {
        adapter.handleIntent(intent);
    }

    public static class RosterAdapter extends SelectableAdapter implements
            SelectableAdapter.SelectionListener {
        /**
         * Fixed when the adapter is created; every rebuild reads the same filter.
         */
        public final byte rosterCode;

        public RosterAdapter(ActionBarActivityBase activity, byte rosterCode) {
            super(activity, R.layout.base_list_updater_setting_roster, null);
            this.rosterCode = rosterCode;
            buildItems();
        }

        public final void buildItems() {
            // getPollTheme must return a RosterFilter for this code, otherwise the cast throws.
            RosterFilter filter = (RosterFilter) ActivityLauncher.getPollTheme(rosterCode);

            List<Item> array;
            // An empty filter gets the shared immutable empty list, and getUsers is not called.
            if (filter.size() == 0) {
                array = Collections.emptyList();
            } else {
                Token[] users = filter.getUsers();
                // Sized to the user count, so each token becomes one SourceItem row in filter
                // order.
                array = new ArrayList<Item>(users.length);

                for (Token token: users) {
                    array.add(new SourceItem(token));
                }
            }
            setDataSource(new ItemList(array));
        }

        // ---------------------------------------------------------------------------------
        // method SelectableAdapter
        // ---------------------------------------------------------------------------------

        @Override
        public void handleIntent(Intent intent) {
            buildItems();
            refreshOnIdle();
        }

        // ---------------------------------------------------------------------------------
        // method RecyclerView.Adapter
        // ---------------------------------------------------------------------------------

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return new ListItemHolder(parent, this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            SourceItem sourceItem = (SourceItem)getSelectableItem(i);
            ListItemHolder holder = ((ListItemHolder) viewHolder);
            Drawable divider = getDividerDrawable(holder);
            if (divider != null) {
                // The divider drawable, when there is one, replaces the row's background.
                holder.itemView.setBackgroundDrawable(divider);
            }

            // Cast to Starred, so a chat handler of any other type throws here; a missing handler
            // is null.
            Starred starred = (Starred) SyncCentral.getChatHandler(sourceItem.source);
            // Rows whose contact has no starred entry show only the label, with an empty second
            // line.
            holder.topLeft.setText(SyncCentral.getDisplayLabel(sourceItem.source));
            if (starred != null) {
                // The same object is cast to ChatContact for its display name and bound to the
                // holder.
                holder.bottomLeft.setText(((ChatContact) starred).displayName());
                holder.bindItem(starred);
            } else {
                holder.bottomLeft.setText("");
                holder.bindItem(null);
            }
        }

        // ---------------------------------------------------------------------------------
        // interface SelectableAdapter.SelectionListener
        // ---------------------------------------------------------------------------------

        @Override
        public void onItemClick(SelectableViewHolder viewHolder,
                                int position,
                                boolean itemExists) {
            // Empty
        }

        @Override
        public void onItemLongClick(SelectableViewHolder viewHolder,
                                    int position,
                                    boolean itemWasSelected) {
            // The menu opens only when the pressed row ended up selected, so onCreateContextMenu
            // finds at least one selected item.
            if (itemWasSelected) {
                hostActivity.openContextMenu(recyclerView);
            }
        }

        // ---------------------------------------------------------------------------------
        // method SelectableAdapter
        // ---------------------------------------------------------------------------------

        @Override
        public int getEmptyThreshold() {
            return 0;
        }
    }

    /**
     * Builds the Unblock menu entry and acts on it when it is chosen.
     */
    public static class RosterContextHandler extends BaseMenuHandler<UpdaterSettingsRoster> {
        public RosterContextHandler(UpdaterSettingsRoster activity) {
            super(activity, null);
        }

        // ---------------------------------------------------------------------------------
        // method BaseMenuHandler
        // ---------------------------------------------------------------------------------

        @Override
        public boolean handleItemId(int itemId) {
            // Menu items are handled only through their attached intents; matching by id or by
            // title alone never handles a choice.
            return false;
        }

        @Override
        public boolean handleTitle(CharSequence title) {
            return false;
        }

        @Override
        public boolean handleIntent(Intent intent, CharSequence title) {
            // The contact id travels as an encoded string extra written by onCreateContextMenu. If
            // it decodes to null, the choice is reported as not handled.
            Token token = ActivityLauncher.pollIdFromString(intent.getStringExtra("ContactId"));

            if (token != null) {
                // Only the Unblock title is handled. When no chat handler exists for the token,
                // the unblock call is skipped but the choice is still reported as handled.
                if (matchesString(title, R.string.str_unblock)) {
                    if (SyncCentral.getChatHandler(token) != null) {
                        ActivityLauncher.unblockContact(activity.getActivityId(),
                                activity.rosterCode, null, token);
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // v must be the RecyclerView whose adapter is a SelectableAdapter. Only the first
            // selected item is used, even when several are selected.
            ItemSet selection = ((SelectableAdapter) ((RecyclerView) v).getAdapter()).selection;

            if (selection.size() > 0) {
                Token token = ((SourceItem) selection.first()).source;
                Intent intent = new Intent();
                ActivityLauncher.putEncodedUserExtra(intent, "ContactId", token);
                menu.setHeaderTitle(SyncCentral.getDisplayLabel(token));
                // The entry carries the intent with the encoded contact id, which handleIntent
                // reads back when Unblock is chosen.
                menu.add(R.string.str_unblock).setIntent(intent);
            }
        }
    }
}
