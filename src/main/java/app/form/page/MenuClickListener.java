/*
 * Sends popup menu clicks to the owner fragment's menu helper with the selector model's exported
 * values; if export throws GsonException, the trace is printed and the click still counts as
 * handled.
 */
package app.form.page;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.weltatix.gson.GsonException;

public class MenuClickListener implements PopupMenu.OnMenuItemClickListener {
    public final SelectorFormFragment owner;

    public MenuClickListener(SelectorFormFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {
            return owner.menuHelper.handleItemSelected(item, owner.bridge.selectorModel.exportValues());
        } catch (GsonException e) {
            e.printStackTrace();
        }

        return true;
    }
}
