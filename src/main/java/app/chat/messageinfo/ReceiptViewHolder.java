/*
 * View holder for one receipt row: it inflates the chat receipt row layout, registers with the
 * selectable adapter through the superclass, and keeps direct references to the avatar, name,
 * delivered and read views so binding code can fill them without further lookups.
 */
package app.chat.messageinfo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.ui.AndroidUtils;

import com.lorvalix.R;

/**
 * One member's receipt: avatar, name, the delivered time and, when expanded, the read time.
 */
public class ReceiptViewHolder extends SelectableViewHolder {
    public final ImageView avatarView;
    public final TextView nameView;
    public final TextView deliveredLabel, deliveredValue;
    public final TextView readLabel, readValue;
    /**
     * Whether a group row shows its read time; kept so a rebind shows the same state.
     */
    public boolean expanded;

    public ReceiptViewHolder(ViewGroup parent, SelectableAdapter host) {
        // Inflation has to happen in the super call because the lookups below read itemView, which
        // only exists once the superclass constructor has run.
        super(AndroidUtils.inflateLayout(parent, R.layout.chat_receipt_row), host);
        avatarView = (ImageView) itemView.findViewById(R.id.photo);
        nameView = (TextView) itemView.findViewById(R.id.title);
        deliveredLabel = (TextView) itemView.findViewById(R.id.deliveredLabel);
        deliveredValue = (TextView) itemView.findViewById(R.id.deliveredValue);
        readLabel = (TextView) itemView.findViewById(R.id.readLabel);
        readValue = (TextView) itemView.findViewById(R.id.readValue);
    }
}
