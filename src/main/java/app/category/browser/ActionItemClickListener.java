/*
 * Handles a tap in a category row's popup action menu. It closes the popup, maps the tapped
 * position to a string resource id through the holder's menuItems, and acts on the row's adapter
 * position. The actions are: ask for confirmation before removing the node, open the node for
 * editing by pushing it on the host's stack, copy the node's JSON to the clipboard, or swap the
 * node with a neighbour and refresh.
 */
package app.category.browser;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

import com.lorvalix.R;

import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;

public class ActionItemClickListener implements AdapterView.OnItemClickListener {
    public final ListPopupWindow popup;
    public final CategoryViewHolder holder;

    public ActionItemClickListener(CategoryViewHolder holder, ListPopupWindow popup) {
        this.popup = popup;
        this.holder = holder;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        popup.dismiss();
        CategoryListAdapter adapter = CategoryViewHolder.adapterOf(holder);
        // The popup position indexes holder.menuItems, so the popup entries must come from this
        // same array in the same order.
        int value = holder.menuItems[position];
        int adapterPosition = holder.getAdapterPosition();
        AppCompatActivity activity = adapter.host.activity;

        if (value == R.string.str_delete) {
            ActivityLauncher.showAlert(activity, activity.getResources().getString(R.string.str_delete_category_confirmation),
                    new RemoveNodeClickListener(adapter, adapterPosition), new NoOpClickListener(adapter), null);
        } else if (value == R.string.str_edit) {
            CategoryNode node = (CategoryNode) adapter.getSelectableItem(adapterPosition);
            adapter.host.stack.nodes.push(node);
            adapter.host.showNode(node);
        } else if (value == R.string.str_copy) {
            CategoryNode node = (CategoryNode) adapter.getSelectableItem(adapterPosition);
            // Any exception from building the JSON or copying it is logged and dropped, so a
            // failed copy leaves the list as it was.
            try {
                AndroidUtils.copyToClipboard(activity, node.toJson().toString(), true);
            } catch (Exception ex) {
                AppLogger.logIgnored(ex);
            }
        } else if (value == R.string.str_move_up) {
            adapter.node.getChildren().swapNodes(adapterPosition, adapterPosition - 1);
            // The list is refreshed after the swap so the rows show the new order.
            adapter.refreshOnIdle();
        } else if (value == R.string.str_move_down) {
            adapter.node.getChildren().swapNodes(adapterPosition, adapterPosition + 1);
            adapter.refreshOnIdle();
        }
    }
}
