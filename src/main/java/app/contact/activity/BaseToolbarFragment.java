/*
 * Fragment base that builds an ActionToolbar over the toolbarRoot frame of its own view once that
 * view exists, passing itself as the toolbar's callbacks. A navigation click becomes a back press
 * on the host activity. Menu item and title clicks are forwarded to the host when it is an
 * ActionBarActivityBase. The remaining hooks are empty defaults that subclasses override to
 * receive the results and intents the host passes down.
 */
package app.contact.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import app.chat.send.MessageSender;

import com.lorvalix.R;

/**
 * Base for fragments that carry their own toolbar in their layout (a toolbarRoot frame). The
 * toolbar is built as soon as the fragment's view exists, and its clicks come back here.
 */
public class BaseToolbarFragment extends Fragment implements ActionToolbar.ToolbarCallbacks {

    public ActionToolbar toolbar;

    /**
     * Subclasses use the toolbar right after calling this from their own onViewCreated.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        createToolbar(getMenuResource());
    }

    /**
     * Builds the toolbar over the fragment's toolbarRoot; menu items are kept for the action
     * interfaces this fragment implements.
     */
    public void createToolbar(int menuId) {
        View view = getView();
        // With no view yet, or no toolbarRoot in the layout, root is null and that null goes to
        // the toolbar. A toolbarRoot that is not a FrameLayout makes the cast throw.
        FrameLayout root = view == null ? null : (FrameLayout) view.findViewById(R.id.toolbarRoot);
        // Each call builds a new toolbar and replaces the field, so calling this again, for
        // example with another menu id, swaps the toolbar object.
        this.toolbar = new ActionToolbar(root, menuId, this, this);
    }

    /**
     * Menu inflated into the toolbar; -1 for none.
     */
    public int getMenuResource() {
        return -1;
    }

    /**
     * A fragment that keeps the back press for itself returns true; the host activity then does
     * not pass it on.
     */
    public boolean shouldShowToolbar() {
        return false;
    }

    /**
     * Result of a local call the host activity made for this fragment.
     */
    public void handleIntent(Intent intent) {
    }

    /**
     * Local broadcast the host activity received while this fragment was showing.
     */
    public void onNewIntentReceived(Intent intent) {
    }

    /**
     * Something picked for sending (a photo, a document, a poll...) that the host activity received.
     */
    public void onSelectionResult(MessageSender sender, Intent intent) {
    }

    /**
     * A result the host activity received for a screen this fragment started.
     */
    public void onResultReceived(int requestCode, Intent data) {
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Items the fragment does not handle go to the host's menu handler.
        if (getActivity() instanceof ActionBarActivityBase) {
            // Returns the host's answer. With no host attached, or a host of another type, the
            // click counts as unhandled.
            return ((ActionBarActivityBase) getActivity()).onMenuItemClick(item);
        }
        return false;
    }

    @Override
    public void onNavigationClick() {
        // getActivity is null once the fragment is detached, so a late navigation click does
        // nothing.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onMenuRefreshed(Menu menu) {
    }

    @Override
    public void onTitleClick() {
        // The title's tap goes to the host, as the items the fragment does not handle do.
        if (getActivity() instanceof ActionBarActivityBase) {
            ((ActionBarActivityBase) getActivity()).onTitleClick();
        }
    }

    @Override
    public void onDismiss() {
    }
}
