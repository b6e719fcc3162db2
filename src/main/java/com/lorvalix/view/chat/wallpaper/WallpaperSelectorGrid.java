/*
 * Lists wallpaper colors in a three-column grid and passes a chosen result back to its own caller.
 * Items come from WallpaperAdapter, built with this activity. When a screen started from here
 * returns, handleActivityResult either forwards its action, type and details, or on cancel keeps
 * the grid open.
 */
package com.lorvalix.view.chat.wallpaper;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import app.wallpaper.WallpaperManager;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;
import app.client.view.chat.wallpaper.WallpaperAdapter;

import com.lorvalix.R;

public class WallpaperSelectorGrid extends ActionBarActivityBase {

    public RecyclerView recyclerView;
    public WallpaperAdapter adapter;
    public GridLayoutManager layoutManager;

    @Override
    public void registerActions(IntentFilter intentFilter) {
        setContentView(R.layout.wallpaper_selector_grid);

        recyclerView = (RecyclerView) findViewById(R.id.mainList);
        adapter = new WallpaperAdapter(this);
        // The same divider-gap dimension pads all four sides of the list.
        int padding = (int) getResources().getDimension(R.dimen.default_divider_gap);
        recyclerView.setPadding(padding, padding, padding, padding);

        layoutManager = new GridLayoutManager(this, 3);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // Every item spans a single column
            @Override
            public int getSpanSize(int position) {

                // One span out of three, so each row holds three items.
                return 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    @Override
    public void createToolbar(int toolbarResId) {

        super.createToolbar(toolbarResId);

        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        getToolbar().setTitle(getString(R.string.str_solid_color));
        getToolbar().setNavigationIconRes(R.drawable.ic_ab_arrow_back);
    }

    @Override
    public void handleActivityResult(int resultId, Intent intent) {
        // Forwards unless the action is exactly "ActionCancel"; an intent with no "Action" extra
        // is forwarded too, with a null action. A cancel leaves this grid on screen so another
        // color can be picked.
        if (!intent.hasExtra("Action") || !intent.getStringExtra("Action").equals("ActionCancel")) {

            Intent i = new Intent();
            i.putExtra("Action", intent.getStringExtra("Action"));
            // A missing type falls back to None's value.
            i.putExtra("WallpaperType", intent.getIntExtra("WallpaperType", WallpaperManager.WallpaperType.None.value));
            i.putExtra("Details", intent.getStringExtra("Details"));

            setResult(RESULT_OK, i);
            finish();
        }
    }
}
