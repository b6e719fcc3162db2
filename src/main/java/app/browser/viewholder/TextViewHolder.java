/*
 * Holds a plain text row with a sub-head and icons on the right, tagged as having no divider. The
 * sub-head setters look the sub-head view up on each call and change its text, icon, colours, size
 * or text appearance independently of one another.
 */
package app.browser.viewholder;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

public class TextViewHolder extends SelectableViewHolder {

    public TextViewHolder(ViewGroup parent, SelectableAdapter adapter) {
        super(AndroidUtils.inflateLayout(parent, R.layout.base_list_item_text), adapter);
        itemView.setTag("NoDivider");
        this.iconView = itemView.findViewById(R.id.centerRight1);
        ImageView icon2View = itemView.findViewById(R.id.centerRight2);
        this.icon3View = itemView.findViewById(R.id.centerRight3);

    }

    /**
     * Sets emoji-aware text and makes the sub-head visible.
     */
    public void setSubHead(CharSequence text) {
        EmojiTextView textView = itemView.findViewById(R.id.subHead);
        ActivityLauncher.setEmojiText(textView, text);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the third right-hand icon with the given image and tint colour. icon3View is
     * reassigned to the same view the constructor found.
     */
    public void setSubHeadIcon(int resource, int color){
        ImageView icon = itemView.findViewById(R.id.centerRight3);
        icon3View = icon;
        icon3View.setVisibility(View.VISIBLE);
        icon3View.setImageResource(resource);
        icon3View.setColorFilter(color);
    }

    /**
     * TextView.setTextSize treats the number as scaled pixels, so 14 means 14sp.
     */
    public void setSubHeadStyle(int fontColor, int backColor, int textSize){
        TextView textView = itemView.findViewById(R.id.subHead);
        textView.setTextColor(fontColor);
        textView.setBackgroundColor(backColor);
        textView.setTextSize(textSize);
    }

    public void setSubHeadAppearance(int resource){
        TextView textView = itemView.findViewById(R.id.subHead);
        // Before API 23 only the two-argument setTextAppearance exists; from API 23 on, the
        // single-argument form is used.
        if (Build.VERSION.SDK_INT < 23) {
            textView.setTextAppearance(host.hostActivity, resource);
        } else {
            textView.setTextAppearance(resource);
        }
    }

    public ImageView iconView;
    public ImageView icon3View;

}
