/*
 * Builds a single-label notice row that does not react to taps: the base holder attaches its click
 * and long-click handlers, and both are removed again here, so handleClick never runs for this
 * row.
 */
package app.browser.viewholder;

import android.view.ViewGroup;

import app.ui.AndroidUtils;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

public class NudgeViewHolder extends SelectableViewHolder {

    public final EmojiTextView label;

    public NudgeViewHolder(ViewGroup parent, SelectableAdapter selectableAdapter) {
        super(AndroidUtils.inflateLayout(parent, R.layout.base_list_item_nudge), selectableAdapter);

        itemView.setTag("NoDivider");
        itemView.setOnClickListener(null);
        itemView.setOnLongClickListener(null);

        label = itemView.findViewById(R.id.textView);
        label.getCurrentTextColor();
    }
}
