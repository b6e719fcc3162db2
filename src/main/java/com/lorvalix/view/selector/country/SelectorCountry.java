/*
 * Shows the countries known to CountryCodes as a searchable list, with each row showing its
 * dialing prefix on the right, and finishes with the tapped country's name as the "Selection"
 * result. createPresenter builds a CountryAdapter whose data source is an anonymous loader that
 * turns each key of numbersByCountry into a SearchableItem with a sequential id. bindItemToHolder
 * looks the prefix up with that same key. onItemClick maps the selected item's id back to its
 * label by scanning the loader's items. Toolbar search text goes to applySearchQuery, and the list
 * is not reloaded on resume.
 */
package com.lorvalix.view.selector.country;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import app.library.tree.FilterNode;
import app.library.tree.Item;
import app.library.tree.SearchableItem;
import app.ui.AndroidUtils;
import app.contact.activity.ActionToolbar;
import app.browser.viewholder.CheckListItemHolder;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.ui.selector.BaseListActivity;
import app.ui.selector.BaseListAdapter;
import app.ui.selector.BaseSelectorLoader;
import app.country.codes.CountryCodes;

import com.lorvalix.R;

import java.util.Iterator;
import java.util.List;

public class SelectorCountry extends BaseListActivity implements ActionToolbar.SearchListener
{
    /**
     * Lets the inner CountryAdapter end the activity through returnSelection once it has resolved
     * the label of the tapped row.
     */
    public static void finishWithSelection(SelectorCountry activity, String selection)
    {
        activity.returnSelection(selection);
    }

    @Override
    public void onSearchQueryChanged(String query)
    {
        // Filtering is done by the base activity, which narrows the rows shown from the loaded
        // country items.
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
    }

    @Override
    public boolean shouldRefreshOnResume()
    {
        // The country list is built once from CountryCodes in createPresenter, so nothing is
        // reloaded when the activity resumes.
        return false;
    }

    public final void returnSelection(String value)
    {
        Intent localIntent = new Intent();
        localIntent.putExtra("Selection", value);
        // -1 is Activity.RESULT_OK. The value can be null when onItemClick found no item with the
        // selected id, and the caller then receives a null "Selection" extra.
        setResult(-1, localIntent);
        finish();
    }

    @Override
    public SelectableAdapter createPresenter()
    {
        final CountryCodes codes = new CountryCodes(this);
        SelectableAdapter browser = new CountryAdapter(codes);

        BaseSelectorLoader loader = new BaseSelectorLoader()
        {
            @Override
            public void loadItems(List<SearchableItem> sourceItems)
            {
                // Ids run 0, 1, 2… in key iteration order, so each item's id is unique, and
                // onItemClick relies on that to find the label again.
                int id = 0;

                // One item per key of numbersByCountry; the label is the key, so bindHolder can
                // read the prefix back from the same map.
                Iterator<String> countryIterator = codes.numbersByCountry.keySet().iterator();
                while (countryIterator.hasNext())
                {
                    String countryName = countryIterator.next();
                    SearchableItem entry = new SearchableItem(id, countryName);
                    sourceItems.add(entry);
                    ++id;
                }
            }
        };

        // Populate data set
        browser.setDataSource(loader);

        return browser;
    }

    @Override
    public void registerActions(IntentFilter intentFilter)
    {
        super.registerActions(intentFilter);

        // Fast scroll
        AndroidUtils.setupFastScroll(this, presenter.recyclerView, presenter.rootView);
    }

    public class CountryAdapter extends BaseListAdapter
    {
        public final CountryCodes countryCodes;

        public CountryAdapter(CountryCodes countryCodes)
        {
            super(SelectorCountry.this, false);
            this.countryCodes = countryCodes;
        }

        @Override
        public void bindItemToHolder(SelectableViewHolder viewHolder, Item item)
        {
            super.bindItemToHolder(viewHolder, item);

            CheckListItemHolder countryHolder = (CheckListItemHolder) viewHolder;
            SearchableItem result = (SearchableItem) item;
            String countryName = result.label;

            // Phone prefix of the country
            String numberText = String.valueOf(countryCodes.numbersByCountry.get(countryName));
            // The label is itself a key of numbersByCountry, so the lookup finds that country's
            // entry; a value of 44 is shown as "+44", and a null value would show as "+null".
            countryHolder.topRight.setText("+" + numberText);
            // Gives the prefix a right gap of default_gap, with the dimension cut down to whole
            // pixels by the int cast.
            countryHolder.topRight.setPadding(0, 0, (int) resources().getDimension(R.dimen.default_gap), 0);
        }

        @Override
        public void onItemClick(SelectableViewHolder viewHolder, int position, boolean b)
        {
            // grab result
            if (selection.size() == 1)
            {
                // Assumes the adapter's data source is a FilterNode wrapping the
                // BaseSelectorLoader set in createPresenter; any other source makes this cast
                // throw.
                BaseSelectorLoader loader = (BaseSelectorLoader) ((FilterNode) dataSource).base;
                // With exactly one row selected, its item id is the one assigned in loadItems.
                long itemId = selection.first().getItemId();
                Iterator<SearchableItem> itemIterator = loader.items.iterator();
                String value;
                // Linear search of the loaded items; if no id matches, value stays null and null
                // is returned as the selection.
                while (true)
                {
                    if (!itemIterator.hasNext())
                    {
                        value = null;
                        break;
                    }
                    SearchableItem entry = itemIterator.next();
                    if (entry.getItemId() == itemId)
                    {
                        value = entry.label;
                        break;
                    }
                }
                finishWithSelection(SelectorCountry.this, value);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type)
        {
            // Rows reuse the check-list layout but hide the photo, the bottom texts and the
            // checkbox, leaving the country name and the prefix in topRight.
            CheckListItemHolder checkHolder = (CheckListItemHolder) super.onCreateViewHolder(viewGroup, type);

            checkHolder.photo.setVisibility(View.GONE);
            checkHolder.photoContainer.setVisibility(View.GONE);
            checkHolder.bottomRight.setVisibility(View.GONE);
            checkHolder.bottomLeft.setVisibility(View.GONE);
            checkHolder.checkBox.setVisibility(View.GONE);
            checkHolder.itemView.setTag("NoPhotoDivider");

            return checkHolder;
        }

        @Override
        public void onItemLongClick(SelectableViewHolder base, int position, boolean dummy2)
        {
        }
    }
}
