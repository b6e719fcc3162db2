/*
 * Image view that tints its image from a color state list, using the color for its current
 * drawable state. The list comes from styled attribute index 0 or from
 * setColorFilter(ColorStateList), and each drawable state change picks the color again.
 */
package com.lorvalix.view.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import app.ui.ResourceIds;

public class TintAbleImageView extends AppCompatImageView {

    /**
     * Stays null when the view is built with the context-only constructor, so no tint applies
     * until one is set.
     */
    public ColorStateList tintColorList;

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list is applied again. This calls the int overload inherited from
        // ImageView, so the stored list is kept, and a state with no entry yields 0.
        if (tintColorList != null && tintColorList.isStateful())
            setColorFilter(tintColorList.getColorForState(getDrawableState(), 0));
    }

    public void setColorFilter(ColorStateList imageTintList) {
        this.tintColorList = imageTintList;
        int color = tintColorList.getColorForState(getDrawableState(), 0);
        super.setColorFilter(color);
    }

    public TintAbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a =
                context.obtainStyledAttributes(
                        attrs,
                        ResourceIds.TintAbleImageView, 0, 0);
        tintColorList = a.getColorStateList(0);
        a.recycle();
    }

    public TintAbleImageView(Context context) {
        super(context);
    }

    public TintAbleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a =
                context.obtainStyledAttributes(
                        attrs,
                        ResourceIds.TintAbleImageView,
                        defStyle, 0);
        tintColorList = a.getColorStateList(0);
        a.recycle();
    }
}
