/*
 * Lists the enterprises handed in by the host as selectable rows. On continue it makes the
 * selected one, or the first listed when nothing is selected, the active enterprise and then
 * returns home. The row data source is built from the enterprises' contact ids, while rows are
 * drawn from the enterprises list by position, so both follow the same order. The enterprises list
 * must be set before the view is created.
 */
package app.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.browser.viewholder.ListItemHolder;
import app.browser.viewholder.SelectableAdapter;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.BaseToolbarFragment;
import app.contact.activity.ThrottledClickListener;
import app.library.tree.ItemList;
import app.library.tree.SourceItem;
import app.notify.contact.ContactEntry;
import app.sync.model.ChatItem;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.login.RegisterActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Last registration step, shown when the server proposes enterprises for the new number: it
 * lists them, a tap chooses one (else the first is taken), and continue goes home with it
 * active. The host refreshes the list when facets change.
 */
public class EnterpriseListFragment extends BaseToolbarFragment {

    /**
     * Every element is cast to ContactEntry, so each must be one; with nothing selected, continue
     * reads element 0, so the list must not be empty.
     */
    public List<ChatItem> enterprises = Collections.emptyList();
    public SelectableAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds it to container.
        return inflater.inflate(R.layout.fragment_enterprise_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // One SourceItem per enterprise, in list order, so a selection maps back to contact ids.
        List<SourceItem> rows = new ArrayList<>(enterprises.size());
        for (ChatItem enterprise : enterprises) {
            rows.add(new SourceItem(((ContactEntry) enterprise).contactId));
        }
        EnterpriseAdapter listAdapter = new EnterpriseAdapter((ActionBarActivityBase) getActivity(), enterprises);
        RecyclerView list = view.findViewById(R.id.mainList);
        // The adapter gets its list and root view before the layout manager and data are set.
        listAdapter.recyclerView = list;
        listAdapter.rootView = view;
        list.setLayoutManager(listAdapter.createLayoutManager());
        list.setAdapter(listAdapter);
        listAdapter.setDataSource(new ItemList(rows));
        // Stored last; the continue listener reads the selection from this field at click time.
        adapter = listAdapter;

        view.findViewById(R.id.beginBtn).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClicked(View v) {
                // The enterprise chosen in the list (else the first proposed) is selected as the
                // drawer selects one; while its facet is not loaded yet, the saved active id
                // selects it when it arrives.
                Token chosen = adapter.selection.size() > 0 ? adapter.selection.toSources()[0]
                        : ((ContactEntry) enterprises.get(0)).contactId;
                SyncService.INSTANCE.enterpriseCentral.updateChat(chosen);
                ActivityLauncher.getPrefStore().setActiveEnterprise(chosen);
                ((RegisterActivity) getActivity()).resetAndGoHome();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        toolbar.setTitle(getString(R.string.str_enterprise));
    }

    /**
     * One row per proposed enterprise: its name and photo.
     */
    public static class EnterpriseAdapter extends SelectableAdapter {
        public final List<ChatItem> enterprises;

        public EnterpriseAdapter(ActionBarActivityBase host, List<ChatItem> enterprises) {
            super(host, R.layout.fragment_enterprise_list, null);
            this.enterprises = enterprises;
        }

        @Override
        public void handleIntent(Intent intent) {
            // refreshed by the host on facet changes
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ListItemHolder(parent, this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ListItemHolder row = (ListItemHolder) holder;
            // position indexes enterprises directly, matching the order of the rows built in
            // onViewCreated.
            ChatItem enterprise = enterprises.get(position);
            row.topLeft.setText(enterprise.getName());
            // bindItem receives the same ChatItem after the name is set.
            row.bindItem(enterprise);
        }
    }
}
