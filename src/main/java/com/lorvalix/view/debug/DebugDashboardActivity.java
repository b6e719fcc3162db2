/*
 * Debug dashboard activity: it sets its layout, builds a DashboardPagerAdapter over itself and
 * gives the toolbar the secondary style with the dashboard title.
 */
package com.lorvalix.view.debug;

import android.content.IntentFilter;

import com.lorvalix.R;

import app.contact.activity.ActionToolbar;
import app.debug.dashboard.DashboardPagerAdapter;
import app.ui.selector.BaseActivity;

/**
 * Developer screen with one tab for the RPC timings, one per statistics group and one for the
 * in-memory log.
 */
public class DebugDashboardActivity extends BaseActivity {
    public DashboardPagerAdapter adapter;

    @Override
    public void registerActions(IntentFilter filter) {
        setContentView(R.layout.debug_dashboard_activity);
        adapter = new DashboardPagerAdapter(this);
    }

    @Override
    public void createToolbar(int menuId) {
        super.createToolbar(menuId);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        getToolbar().setTitle(getString(R.string.str_enterprise_debug_dashboard));
    }
}
