/*
 * Holds a list row with an icon and a title, tagged as having no divider. Each setter looks its
 * view up again rather than keeping view references.
 */
package app.browser.viewholder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvalix.R;

import app.ui.AndroidUtils;

public class TextIconViewHolder extends SelectableViewHolder {

    public TextIconViewHolder(ViewGroup parent, SelectableAdapter adapter) {
        super(AndroidUtils.inflateLayout(parent, R.layout.base_list_item_text_with_icon), adapter);
        itemView.setTag("NoDivider");
    }

    /**
     * Pads the icon by 15 on every side, in whatever unit setPaddingAll uses, before setting the
     * drawable. Each call reapplies the same padding.
     */
    public void setIcon(Drawable resource){
        ImageView icon = itemView.findViewById(R.id.icon);
        AndroidUtils.setPaddingAll(icon, 15);
        icon.setImageDrawable(resource);
    }

    public void setTitleGravity(int gravity) {
        final TextView textView = itemView.findViewById(R.id.textTitle);
        textView.setGravity(gravity);
    }

    /**
     * Also makes the title visible, so a title hidden in the layout appears only after this call.
     */
    public void setTitle(CharSequence text) {
        final TextView textView = itemView.findViewById(R.id.textTitle);
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }

    public void setTitleColor(int color) {
        final TextView textView = itemView.findViewById(R.id.textTitle);
        textView.setTextColor(color);
    }

}
