/*
 * Abstract list selector whose content comes from a presenter. registerActions creates the
 * presenter through createPresenter, uses its inflated view as the content, and looks up the empty
 * view, FAB and selector scroll views. It replaces ThemedActivity's registerActions instead of
 * calling it. onPrepareReceivers then swaps the presenter's data source for a term-filter wrapper,
 * and applySearchQuery pushes queries into that wrapper. registerActions must therefore run before
 * onPrepareReceivers, and onPrepareReceivers before applySearchQuery.
 */
package app.ui.selector;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.FloatingActionButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.library.tree.FilterNode;
import app.library.tree.ItemContainer;
import app.library.tree.ItemSet;
import app.browser.viewholder.SelectableAdapter;

import com.lorvalix.R;
import com.lorvalix.view.browser.channels.BrowserChannels;

public abstract class BaseListActivity extends ThemedActivity {

    public TextView emptyView;
    public FloatingActionButton fab;
    public LinearLayout selectorContainer;
    public HorizontalScrollView selectorScrollView;
    public SelectableAdapter presenter;

    public abstract SelectableAdapter createPresenter();

    @Override
    public void registerActions(IntentFilter filter) {
        presenter = createPresenter();
        setContentView(presenter.inflateView());

        emptyView = (TextView) findViewById(R.id.emptyView);
        findViewById(R.id.headerDividerGap);

        // The layout's own empty text is replaced only when both the view and the "EmptyViewText"
        // extra exist.
        String emptyViewText = getIntent().getStringExtra("EmptyViewText");
        if (emptyView != null && emptyViewText != null) {
            emptyView.setText(emptyViewText);
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        selectorScrollView = (HorizontalScrollView) findViewById(R.id.selectorHorizontalScrollView);
        selectorContainer = (LinearLayout) findViewById(R.id.selectorSingleContainer);

        findViewById(android.R.id.content);
    }

    @Override
    public void onPrepareReceivers() {
        super.onPrepareReceivers();
        // Subclasses can change the wrapper by overriding wrapWithTermFilter.
        presenter.setDataSource(wrapWithTermFilter(presenter.dataSource));
    }

    public void applySearchQuery(String query) {
        // The cast requires the wrapped data source to be a FilterNode, so an override of
        // wrapWithTermFilter must return one.
        FilterNode node = (FilterNode) presenter.dataSource;
        node.setQuery(query);
        presenter.refresh();
    }

    public ItemSet getSelectionModel() {
        return presenter.selection;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The channel browser this selector opens, as the intent URI of its screen.
     */
    public String getBrowserUrl() {
        // URI_INTENT_SCHEME serializes the whole intent, including its BrowserChannels component,
        // into an "intent:" URI string.
        return new Intent(this, BrowserChannels.class).toUri(Intent.URI_INTENT_SCHEME);
    }

    public ItemContainer wrapWithTermFilter(ItemContainer dataSource) {
        return new FilterNode.TermFilter(dataSource);
    }
}
