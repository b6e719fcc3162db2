/*
 * Header row for one RowGroup item in SelectorAdapter: it inflates the section layout and sizes it
 * from dimension resources. When the list has more than one item, it also wires a fold button, a
 * whole-row click and an overflow or long-press menu. Row clicks flip the item's expanded flag and
 * rebind the adapter. The menu marks the item as selected and opens a context menu beside the
 * tapped view. Positions map to items by halving, matching the adapter's two rows per item.
 */
package app.form.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ThrottledClickListener;
import app.form.state.FormField;
import app.form.state.RowGroup;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

public class SectionViewHolder extends RecyclerView.ViewHolder {
    public final TextView title;
    public final ImageButton leftButton;
    public final ImageButton rightButton;
    public final View sectionContainer;
    /**
     * Records whether the fold and menu controls were wired; the adapter reads it to decide
     * whether to show and rotate the fold arrow.
     */
    public boolean showRight;

    public SectionViewHolder(final ActionBarActivityBase form, ViewGroup parent, final SelectorAdapter adapter, boolean shouldInflate) {
        super(AndroidUtils.inflateLayout(parent, R.layout.base_list_item_section));
        LinearLayout sectionLayout = (LinearLayout) this.itemView.findViewById(R.id.sectionMainLayout);
        this.sectionContainer = this.itemView.findViewById(R.id.topLeftContainer);
        this.title = (TextView) this.itemView.findViewById(R.id.topLeft);
        this.leftButton = (ImageButton) this.itemView.findViewById(R.id.topLeftBtn);
        this.rightButton = (ImageButton) this.itemView.findViewById(R.id.topRightBtn);
        View itemView = this.itemView;
        itemView.setTag("SectionDivider");

        this.showRight = shouldInflate;
        int padding = (int) SyncService.getResources().getDimension(R.dimen.default_half_gap);
        sectionLayout.getLayoutParams().height = (int) SyncService.getResources().getDimension(R.dimen.default_form_line);
        sectionLayout.setPadding(padding, padding, padding, padding);

        final ThrottledClickListener clickListener = new ThrottledClickListener() {
            @Override
            public void onClicked(View v) {
                int viewId = v.getId();
                // The overflow button goes straight to the menu; the fold button and the row body
                // fall through to the expand toggle.
                if (viewId == R.id.topRightBtn) {
                    onMenuAction(v, adapter, form);
                    return;
                }

                // getAdapterPosition is -1 while the holder has no bound position, so clicks in
                // that state are ignored. Position 4, for example, is the header of items[2].
                int p = getAdapterPosition();
                if (p != -1) {
                    RowGroup list = adapter.list;
                    int idx = p / 2;
                    FormField current = list.items[idx];

                    if (current != null) {
                        current.expanded = !current.expanded;
                        // A full refresh is used because the toggle changes both this header's
                        // arrow and the height of the following cell row.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };

        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onMenuAction(v, adapter, form);
                return true;
            }
        };

        // Single-item lists get no listeners, so their headers neither fold nor open a menu. The
        // overflow button is visible only when headers are enabled.
        if (shouldInflate) {
            this.leftButton.setOnClickListener(clickListener);
            this.leftButton.setImageResource(R.drawable.ic_section_fold);
            this.itemView.setOnClickListener(clickListener);
            this.itemView.setOnLongClickListener(longClickListener);
            this.rightButton.setImageResource(R.drawable.ic_more_vert);
            this.rightButton.setOnClickListener(clickListener);
            this.rightButton.setColorFilter(form.getResources().getColor(R.color.syncapp_text_3));
            this.rightButton.setVisibility(adapter.hasHeaders ? View.VISIBLE : View.GONE);
        }
    }

    public final void onMenuAction(View v, SelectorAdapter adapter, ActionBarActivityBase form) {
        // Long presses also arrive here, so this check keeps the menu closed even where the
        // overflow button is hidden.
        if (!adapter.hasHeaders) {
            return;
        }

        int p = getAdapterPosition();
        if (p != -1) {
            RowGroup list = adapter.list;
            int idx = p / 2;
            FormField current = list.items[idx];
            if (current != null) {
                int[] locationOnScreen = new int[2];
                v.getLocationOnScreen(locationOnScreen);

                RowGroup cellRowGroup = adapter.list;
                // The item index is written to selectedIndex before the menu opens. The menu is
                // placed a quarter of the screen width from the left, at the tapped view's top
                // edge on screen.
                cellRowGroup.selectedIndex = idx;
                ActivityLauncher.showContextMenu(form, cellRowGroup, AndroidUtils.getScreenWidth() / 4, locationOnScreen[1]);
            }
        }
    }
}
