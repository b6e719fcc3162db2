/*
 * Holds the views of a list row with a photo on one side and text slots around it. The views are
 * looked up once in the constructor, so binding code can set them directly through the public
 * final fields. The bottom-right text starts hidden, and the four left-hand texts get
 * right-to-left direction handling at construction. The two setters change the photo after
 * construction: one pads it evenly, the other swaps in a tinted icon. Both resolve resources
 * through the host activity, so the holder needs an adapter with a live host.
 */
package app.browser.viewholder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvalix.R;

import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

public class ActionViewHolder extends SelectableViewHolder {
    public ActionViewHolder (ViewGroup parent, SelectableAdapter adapter) {
        // The layout is inflated into the parent before any lookup, because every findViewById
        // below reads ids from that layout.
        super(AndroidUtils.inflateLayout(parent, R.layout.base_list_item_action), adapter);
        RelativeLayout root =        itemView.findViewById(R.id.listItemRoot);
        topLeftText =              itemView.findViewById(R.id.topLeft);
        topLeft2Text =              itemView.findViewById(R.id.topLeft2);
        TextView topRightText =              itemView.findViewById(R.id.topRight);
        TextView topRight2Text =              itemView.findViewById(R.id.topRight2);
        bottomLeftText =     itemView.findViewById(R.id.bottomLeft);
        bottomLeftRegularText = itemView.findViewById(R.id.bottomLeftRegular);
        View bottomLine =        itemView.findViewById(R.id.bottomLine);
        bottomRightText =        itemView.findViewById(R.id.bottomRight);
        // The bottom-right text is hidden by default, so binding code that wants it must make it
        // visible itself.
        bottomRightText.setVisibility(View.GONE);
        photoView =                 itemView.findViewById(R.id.photo);

        ImageView bottomLeftImage1 = itemView.findViewById(R.id.bottomLeftImage1);
        ImageView bottomLeftImage2 = itemView.findViewById(R.id.bottomLeftImage2);
        ImageView bottomRightImage = itemView.findViewById(R.id.bottomRightImage);
        centerRightImage =    itemView.findViewById(R.id.centerRight);
        centerRight2Image =   itemView.findViewById(R.id.centerRight2);
        ImageView marker = itemView.findViewById(R.id.marker);

        // This marker string is stored as the row's tag, and any code comparing item view tags
        // sees this exact text.
        itemView.setTag("PhotoDivider");
        int defaultTopLeftColor = topLeftText.getCurrentTextColor();
        int defaultBottomLeftColor = bottomLeftText.getCurrentTextColor();
        ActivityLauncher.setRtlTextDirection(topLeftText);
        ActivityLauncher.setRtlTextDirection(topLeft2Text);
        ActivityLauncher.setRtlTextDirection(bottomLeftText);
        ActivityLauncher.setRtlTextDirection(bottomLeftRegularText);
    }

    final public TextView topLeftText;
    final public TextView topLeft2Text;

    final public TextView bottomLeftText;
    final public TextView bottomLeftRegularText;

    final public TextView bottomRightText;
    final public ImageView photoView;

    final public ImageView centerRightImage;
    final public ImageView centerRight2Image;

    /**
     * Converts the dimension resource to pixels and pads all four sides of the photo by that
     * amount. getDimension returns a float that the cast truncates: 5dp at density 1.5 gives 7.5,
     * so the padding is 7.
     */
    public void setPhotoPadding(int paddingRes) {

        int dim = (int) host.hostActivity.getResources().getDimension(paddingRes);

        photoView.setPadding(dim, dim, dim, dim);
    }

    /**
     * Loads the drawable resource tinted with the given colour and replaces the photo's image,
     * while any padding set earlier stays in place.
     */
    public void setPhotoDrawable(int resId, int color) {

        Drawable draw = ActivityLauncher.getTintedDrawable(resId,color,host.hostActivity);
        photoView.setImageDrawable(draw);
    }

}
