/*
 * Compact variant of the circular progress bar, with a thinner ring, no background discs, a
 * different track color and alpha, and its own icons. The icons are kept in separate static
 * fields, so the cached icons of both bar types exist side by side.
 */
package com.lorvalix.view.base.comps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import app.ui.AndroidUtils;

import com.lorvalix.R;

public class CircularProgressBarSmall extends CircularProgressBar {
    public static Bitmap smallCancelBitmap, smallDownloadBitmap, smallUploadBitmap;

    public CircularProgressBarSmall(Context context) {
        super(context);
    }

    /**
     * Read during the superclass constructor, where it selects the thinner stroke. In onDraw it
     * also hides both discs.
     */
    @Override
    public boolean isCompact() {
        return true;
    }

    @Override
    public int getColorAlpha() {
        return R.integer.alpha_12p;
    }

    @Override
    public int getProgressInversePathColor() {
        return R.color.color_primary;
    }

    /**
     * Also runs from the superclass constructor. Each icon is decoded or converted once and then
     * shared by all small bars.
     */
    @Override
    public void loadBitmaps(Resources res) {
        if (smallCancelBitmap == null) {
            smallCancelBitmap = BitmapFactory.decodeResource(res,
                    R.drawable.download_cancel_16);
        }
        if (smallDownloadBitmap == null) {
            smallDownloadBitmap = AndroidUtils
                    .drawableToBitmap(R.drawable.download_image);
        }
        if (smallUploadBitmap == null) {
            smallUploadBitmap = AndroidUtils
                    .drawableToBitmap(R.drawable.upload_image);
        }
    }

    @Override
    public Bitmap getCancelBitmap() {
        return smallCancelBitmap;
    }

    @Override
    public Bitmap getDownloadBitmap() {
        return smallDownloadBitmap;
    }

    @Override
    public Bitmap getUploadBitmap() {
        return smallUploadBitmap;
    }

    public CircularProgressBarSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularProgressBarSmall(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }
}
