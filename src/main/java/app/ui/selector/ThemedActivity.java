/*
 * Selector base whose toolbar gets the primary style after the base toolbar setup, while
 * registerActions only looks up the content view.
 */
package app.ui.selector;

import android.content.IntentFilter;

import app.contact.activity.ActionToolbar;

public abstract class ThemedActivity extends BaseActivity {

    @Override
    public void registerActions(IntentFilter filter) {
        findViewById(android.R.id.content);
    }

    @Override
    public void createToolbar(int resId) {
        super.createToolbar(resId);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.PRIMARY);
    }
}
