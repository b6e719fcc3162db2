/*
 * Base activity for selector screens. createToolbar titles the toolbar from the "Title" intent
 * extra and fills the window background with the secondary background color. onPrepareReceivers
 * adds back navigation when isHomeEnabled allows it. A back press hides the keyboard, then gives
 * the toolbar a chance to close its search, and only then falls through to normal back handling.
 * The keyboard is also hidden on stop and destroy.
 */
package app.ui.selector;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import app.contact.activity.ActionBarActivityBase;
import app.ui.AndroidUtils;

import com.lorvalix.R;

public class BaseActivity extends ActionBarActivityBase {

    @Override
    public void onCloseAction() {
        // Routing the close action through onBackPressed means it also hides the keyboard and
        // closes an open search first.
        onBackPressed();
    }

    @Override
    public void createToolbar(int resId) {
        super.createToolbar(resId);
        getToolbar().setTitle(getIntent().getStringExtra("Title"));
        int color = getResources().getColor(R.color.bkg_secondary);
        Drawable backgroundDrawable = new ColorDrawable(color);
        getWindow().setBackgroundDrawable(backgroundDrawable);
    }

    @Override
    public void onPrepareReceivers() {
        if (isHomeEnabled()) {
            getToolbar().showNavigationBack();
        }
    }

    /**
     * Whether the toolbar shows the back navigation.
     */
    public boolean isHomeEnabled() {
        return true;
    }

    public void hideKeyboard() {
        try {
            // Any exception is swallowed, so back handling, onStop and onDestroy go on even if the
            // keyboard cannot be hidden.
            AndroidUtils.hideKeyboard((Activity) this);
        } catch (Exception ignore) {
        }
    }

    public boolean isBackConsumed() {
        return getToolbar().closeSearch();
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        // A true result from closeSearch means the press only closed the search, so the activity
        // stays open.
        if (!isBackConsumed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        hideKeyboard();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        hideKeyboard();
        super.onStop();
    }

    @Override
    public int getMenuId() {
        return R.menu.selector_activity;
    }
}
