/*
 * Holds the views of a section header row: text slots, up to three image buttons, and an action
 * area with a busy indicator. When built as collapsible, tapping the row or the fold button flips
 * the section's expansion state in the adapter's data source and refreshes the adapter.
 * setExpanded then rotates the fold button to match. Non-collapsible sections get no toggle
 * listener and are ignored by setExpanded.
 */
package app.browser.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvalix.R;

import app.contact.activity.ThrottledClickListener;
import app.library.tree.ExpandableNode;
import app.library.tree.Item;
import app.ui.AndroidUtils;

public class SectionViewHolder extends SelectableViewHolder {

    public SectionViewHolder(ViewGroup parent, final SelectableAdapter adapter, boolean collapsible) {
        super(AndroidUtils.inflateLayout(parent, R.layout.base_list_item_section), adapter);

        LinearLayout root =        itemView.findViewById(R.id.sectionMainLayout);
        topLeftContainer =        itemView.findViewById(R.id.topLeftContainer);
        topLeft2Container =        itemView.findViewById(R.id.topLeft2Container);
        topLeftText =        itemView.findViewById(R.id.topLeft);
        topLeft2Text =        itemView.findViewById(R.id.topLeft2);
        topRightText =        itemView.findViewById(R.id.topRight);
        topLeftButton =        itemView.findViewById(R.id.topLeftBtn);
        topRightButton =        itemView.findViewById(R.id.topRightBtn);
        topRight2Button =        itemView.findViewById(R.id.topRightBtn2);
        // iconView is the same ImageButton object as topLeftButton, so changes made through
        // either, including the fold icon and rotation, affect both.
        iconView = topLeftButton;
        actionContainer = itemView.findViewById(R.id.actionContainer);
        actionButton = itemView.findViewById(R.id.actionButton);
        busyView = itemView.findViewById(R.id.actionProgress);
        // This marker string is stored as the row's tag, and code comparing item view tags sees
        // this exact text.
        itemView.setTag("SectionDivider");

        this.collapsible = collapsible;
        // This listener is built for every section but attached only when the section is
        // collapsible.
        final ThrottledClickListener toggleExpansionListener = new ThrottledClickListener() {
            @Override
            public void onClicked(View v) {
                // A holder that is not bound to a position reports -1, and the click is dropped.
                final int pos = getAdapterPosition();
                if (pos == -1)
                    return;

                Item item = adapter.getSelectableItem(pos);
                if (item == null)
                    return;

                // A section with no expansion node, or whose node has a null expanded flag, is
                // left unchanged and does not trigger a refresh.
                ExpandableNode exp = adapter.dataSource.findExpansion(item);
                if (exp != null) {
                    final boolean didChange;
                    if (exp.expanded == null)
                        didChange = false;
                    else {
                        didChange = true;
                        // Flips the flag stored in the node in place, for example from true to
                        // false, before the adapter refresh runs.
                        exp.expanded.set(!exp.expanded.get());
                    }
                    if (didChange)
                        adapter.refresh();
                }
            } // onClicked
        }; // toggleExpansionListener

        // Both the button and the whole row toggle the section, and the fold icon is set only
        // here.
        if (collapsible) {
            topLeftButton.setOnClickListener(toggleExpansionListener);
            topLeftButton.setImageResource(R.drawable.ic_section_fold);
            itemView.setOnClickListener(toggleExpansionListener);
        }

        // Sets a null long-click listener after the superclass constructor has run, replacing any
        // listener already on the row.
        itemView.setOnLongClickListener(null);

    }

    final public View topLeftContainer;
    final public View topLeft2Container;
    final public TextView topLeftText;
    final public TextView topLeft2Text;
    final public TextView topRightText;
    final public ImageButton topLeftButton;
    final public ImageButton topRightButton;
    final public ImageButton topRight2Button;
    // The section's own action: a text button with a spinner shown while the section loads.
    final public ImageView iconView;
    /**
     * actionContainer, actionButton and busyView are looked up from the layout for binding code;
     * of these, only busyView is touched here, by setBusy.
     */
    final public View actionContainer;
    final public TextView actionButton;
    final public View busyView;

    /**
     * Set once from the constructor argument, it decides whether the toggle listener is attached
     * and whether setExpanded does anything. Changing it later does not attach or remove
     * listeners.
     */
    public boolean collapsible;

    public void setBusy(boolean busy) {
        // GONE rather than INVISIBLE, so the spinner takes no space when the section is idle.
        busyView.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    /**
     * When collapsible, forces the fold button visible and rotates it to -90 degrees when expanded
     * or 0 when collapsed. On non-collapsible holders, the button is left as it is.
     */
    public void setExpanded(boolean expanded) {
        if (this.collapsible) {
            topLeftButton.setVisibility(View.VISIBLE);
            if (expanded)
                topLeftButton.setRotation(-90.0f);
            else
                topLeftButton.setRotation(0.0f);
        }
    }
}
