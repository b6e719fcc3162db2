/*
 * Builds a list row without a photo: two text lines plus either a trailing icon and text or a
 * checkbox, chosen once at construction. In checkbox mode the checkbox mirrors the row's selected
 * state through setSelectedState. Otherwise the icon and trailing text get their own click
 * listeners, while taps elsewhere on the row still go to the base holder.
 */
package app.browser.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

public class NoPhotoViewHolder extends SelectableViewHolder {

    public final EmojiTextView primaryText;
    public final EmojiTextView secondaryText;
    public final ImageView icon;
    public final TextView trailingText;
    public final CheckBox checkBox;

    public NoPhotoViewHolder(ViewGroup parent, SelectableAdapter selectableAdapter, boolean hasCheckBox) {
        super(AndroidUtils.inflateLayout(parent, R.layout.base_list_item_no_photo), selectableAdapter);

        View itemView = this.itemView;
        primaryText = itemView.findViewById(R.id.topLeft);
        secondaryText = itemView.findViewById(R.id.bottomLeft);
        icon = itemView.findViewById(R.id.centerRight1);
        trailingText = itemView.findViewById(R.id.centerRight2);
        ActivityLauncher.setRtlTextDirection(primaryText);
        ActivityLauncher.setRtlTextDirection(secondaryText);

        // Checkbox rows hide both trailing views and turn off auto-linking in the secondary line;
        // in the other mode checkBox stays null, which setSelectedState checks for.
        if (hasCheckBox) {
            secondaryText.setAutoLinkMask(0);

            checkBox = itemView.findViewById(R.id.checkbox);
            icon.setVisibility(View.GONE);
            trailingText.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox = null;
            icon.setOnClickListener(new DetailsClickListener(this));
            trailingText.setOnClickListener(new DetailClickListener(this));
        }

        itemView.setTag("NoPhotoDivider");
    }

    @Override
    public void setSelectedState(boolean status) {
        CheckBox checkBox = this.checkBox;
        // Only a visible checkbox whose state differs is set; the base class then updates the row
        // view itself.
        if (checkBox != null && checkBox.getVisibility() == View.VISIBLE && checkBox.isChecked() != status) {
            checkBox.setChecked(status);
        }

        super.setSelectedState(status);
    }
}
