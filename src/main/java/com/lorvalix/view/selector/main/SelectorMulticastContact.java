/*
 * Lists the contacts held by the ContactSelection in the sync service's contactLauncher and
 * returns the tapped contact's token as an encoded "Selection" extra. registerExtraActions wraps
 * each contact token in a SourceItem labelled with its display label, collects these in an
 * ItemList wrapped by a term filter and sets that as the data source. Toolbar search goes to
 * applySearchQuery. ContactAdapter shows the highlighted name, the profile's plain text and the
 * photo for each row.
 */
package com.lorvalix.view.selector.main;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import app.ui.util.ActivityLauncher;
import app.sync.model.SyncItem;
import app.library.tree.FilterNode;
import app.library.tree.Item;
import app.library.tree.ItemList;
import app.library.tree.SearchableItem;
import app.library.tree.SourceItem;
import app.library.tree.SourcedItem;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.notify.contact.ContactEntry;
import app.enterprise.launch.ContactSelection;
import app.ui.AndroidUtils;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;
import app.browser.viewholder.ListItemHolder;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.ui.selector.BaseListActivity;
import app.ui.selector.BaseListAdapter;
import app.token.Token;

import com.lorvalix.R;

import java.util.ArrayList;
import java.util.List;

public class SelectorMulticastContact extends BaseListActivity implements ActionToolbar.SearchListener
{
    /**
     * Holds the items list read from the ContactSelection in contactLauncher.
     */
    public ArrayList<SyncItem> contacts;

    @Override
    public void registerExtraActions(IntentFilter intentFilter, Bundle savedInstanceState)
    {
        ActivityLauncher.parseJidExtra(getIntent(), "ChatId");
        // Assumes contactLauncher currently holds a ContactSelection; any other value makes this
        // cast throw.
        contacts = ((ContactSelection) SyncService.INSTANCE.contactLauncher.get()).items;

        // Populate data set
        List<Item> headGroups = new ArrayList(contacts.size());

        // The unchecked double cast treats every item as a ContactEntry, so an element of another
        // type throws a ClassCastException while the loop runs.
        for (ContactEntry entry : (ArrayList<ContactEntry>) (ArrayList) contacts)
        {
            Token contact = entry.contactId;
            SourceItem item = new SourceItem(contact);
            String title = SyncCentral.getDisplayLabel(contact);
            SearchableItem searchResult = new SearchableItem(item, title);
            headGroups.add(searchResult);
        }

        // The term filter makes the list searchable, and bindItemToHolder casts dataSource to
        // FilterNode to highlight matches in each title.
        presenter.setDataSource(wrapWithTermFilter(new ItemList(headGroups)));
    }

    @Override
    public void onSearchQueryChanged(String query)
    {
        applySearchQuery(query);
    }

    @Override
    public void onSearchAction()
    {
    }

    @Override
    public void onSearchToggled(boolean isExpanded)
    {
    }

    @Override
    public void createToolbar(int layoutId)
    {
        super.createToolbar(layoutId);

        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        getToolbar().setTitle(getString(R.string.str_select_contact));
    }

    @Override
    public SelectableAdapter createPresenter()
    {
        // false is passed as allowMulticast to BaseListAdapter.
        return new ContactAdapter(this, false);
    }

    public class ContactAdapter extends BaseListAdapter
    {
        public ContactAdapter(ActionBarActivityBase activity, boolean allowMulticast)
        {
            super(activity, allowMulticast);
        }

        @Override
        public void bindItemToHolder(SelectableViewHolder rawHolder, Item item)
        {
            // The holder
            ListItemHolder holder = (ListItemHolder) rawHolder;
            SearchableItem searchResult = (SearchableItem) item;
            // Can be null when there is no handler for the token; the bottom text is then left
            // empty.
            SyncItem entry = SyncCentral.getChatHandler(searchResult.getSource());
            AndroidUtils.highlightMatches((FilterNode) dataSource, holder.topLeft, searchResult.label);

            // Profile name
            String bottomLeftText = "";

            if (entry != null)
            {
                // Assumes the handler is a ContactEntry; its profile's plain text is shown under
                // the name.
                bottomLeftText = ((ContactEntry) entry).profile.plainText;
            }

            holder.bottomLeft.setText(bottomLeftText);

            // The signed-in user's own row refreshes its own photo; every other row binds the
            // handler, even when it is null.
            if (Token.equalsNullSafe(searchResult.getSource(), ActivityLauncher.getSingleUserId()))
                holder.refreshPhoto();
            else
                holder.bindItem(entry);
        }

        @Override
        public void onItemClick(SelectableViewHolder rawHolder, int position, boolean nonEmpty)
        {
            Item item = getSelectableItem(position);

            SourcedItem entry = (SourcedItem) item;

            // Return as intent result
            ActivityLauncher.putEncodedUserExtra(SelectorMulticastContact.this.getIntent(), "Selection", entry.getSource());
            // The encoded token was written into the launching intent, which is returned with -1
            // (RESULT_OK), so the caller also gets back its original extras.
            SelectorMulticastContact.this.setResult(-1, SelectorMulticastContact.this.getIntent());
            SelectorMulticastContact.this.finish();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeId)
        {
            return ListItemHolder.create(parent, this, false);
        }
    }
}
