/*
 * Circular progress view that draws a ring, a faint full track plus an accent arc sweeping
 * clockwise from the top by progress over max, with optional background discs and a centred
 * cancel, download or upload icon. Construction runs applyAttributes, which sets up the paints and
 * stroke width through the overridable isCompact, getColorAlpha and getProgressInversePathColor
 * hooks and then calls loadBitmaps. Subclasses change size, colors and icons by overriding those
 * methods. Progress normally only moves forward: setProgress and animation frames both pass
 * through updateProgress, and resetProgress is the way back to zero.
 */
package com.lorvalix.view.base.comps;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import app.ui.ResourceIds;
import app.ui.AndroidUtils;

import com.lorvalix.R;

public class CircularProgressBar extends ProgressBar {

    /**
     * Static, so every instance shares them, and each is decoded the first time any instance loads
     * it. The getters below return these, and subclasses can return their own instead.
     */
    public static Bitmap cancelBitmap, downloadBitmap, uploadBitmap;
    /**
     * Set in onMeasure; the arc and both background discs are positioned from it.
     */
    public final RectF arcBounds = new RectF();
    public final Paint progressPaint = new Paint();
    public final Paint inversePathPaint = new Paint();
    public final Paint fillPaint = new Paint();
    public final Paint backgroundPaint = new Paint();
    public final Paint alphaPaint = new Paint();
    /**
     * Ring thickness in pixels; onMeasure grows the measured size by twice this value.
     */
    public int strokeWidth;
    /**
     * The setters keep these mutually exclusive. Downloading or uploading replaces the ring with
     * its icon.
     */
    public boolean cancelled, downloading, uploading;

    public CircularProgressBar(Context context) {
        super(context);

        applyAttributes(null, 0);
    }

    @TargetApi(11)
    public void animateTo(int endProgress) {
        animateTo(endProgress, false);
    }

    /**
     * Animates linearly from the current progress to endProgress over 150 ms and pushes each frame
     * value through updateProgress. With animated true every frame is applied, so the bar can move
     * backwards; with false only frames above the current value are applied. At the end,
     * setProgress(endProgress) applies the target only if it is still above the current progress.
     */
    @TargetApi(11)
    public void animateTo(final int endProgress, final boolean animated) {
        AndroidUtils.isApiSupported();
        ObjectAnimator o = ObjectAnimator.ofFloat(this,
                "animateProgress", getProgress(), endProgress);
        o.setDuration(150);
        o.setInterpolator(new LinearInterpolator());
        o.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                setProgress(endProgress);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        o.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The animated float is truncated, so a frame value of 41.8 becomes 41.
                int currentProgress = ((Float) valueAnimator.getAnimatedValue())
                        .intValue();
                updateProgressOf(CircularProgressBar.this, currentProgress, animated);
            }
        });
        o.start();
    }

    public static void updateProgressOf(CircularProgressBar obj, int progress,
            boolean animated) {
        obj.updateProgress(progress, animated);
    }

    /**
     * Applies the value only when animated is true or the value exceeds the current progress.
     * Starting from 60, updateProgress(40, false) is ignored, while updateProgress(40, true) sets
     * 40. Each accepted change triggers a redraw.
     */
    public final synchronized void updateProgress(int progress, boolean animated) {
        if (animated || progress > getProgress()) {
            super.setProgress(progress);
            invalidate();
        }
    }

    public Bitmap getCancelBitmap() {
        return cancelBitmap;
    }

    public Bitmap getDownloadBitmap() {
        return downloadBitmap;
    }

    public Bitmap getUploadBitmap() {
        return uploadBitmap;
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        Resources res = getResources();
        // Compact bars skip both discs: a translucent background disc wider than the ring by the
        // quarter gap, and the fill disc just beneath it.
        if (!isCompact()) {
            canvas.drawCircle(arcBounds.centerX(), arcBounds.centerY(),
                    (arcBounds.right + strokeWidth + res
                            .getDimension(R.dimen.default_quarter_gap)) / 2,
                    backgroundPaint);
            canvas.drawCircle(arcBounds.centerX(), arcBounds.centerY(),
                    (arcBounds.right + strokeWidth) / 2, fillPaint);
        }

        // While uploading or downloading, no ring is drawn, only the icon below.
        if (!uploading && !downloading)
            if (isIndeterminate()) {
                super.onDraw(canvas);
            } else {
                canvas.drawArc(arcBounds, 0, 360, false, inversePathPaint);
                int progress = this.getProgress();
                float sweepAngle = 0;
                // Guards against dividing by a zero max. Otherwise, 25 out of 100 gives a 90
                // degree sweep, drawn clockwise from 270 degrees, which is the top of the circle.
                if (getMax() > 0) {
                    sweepAngle = (float) progress / getMax() * 360;
                }
                canvas.drawArc(arcBounds, 270, sweepAngle, false, progressPaint);
            }

        // The cancel icon is drawn over the ring, which stays visible. All icons are centred using
        // the measured size.
        if (cancelled) {
            Bitmap canceBitmap = getCancelBitmap();
            canvas.drawBitmap(
                    canceBitmap,
                    (getMeasuredWidth() - canceBitmap.getWidth()) / 2,
                    (getMeasuredHeight() - canceBitmap.getHeight()) / 2, null);
        }

        if (uploading) {
            Bitmap uploadBitmap = getUploadBitmap();
            canvas.drawBitmap(
                    uploadBitmap,
                    (getMeasuredWidth() - uploadBitmap.getWidth()) / 2,
                    (getMeasuredHeight() - uploadBitmap.getHeight()) / 2, null);
        }

        if (downloading) {
            Bitmap downloadBitmap = getDownloadBitmap();
            canvas.drawBitmap(
                    downloadBitmap,
                    (getMeasuredWidth() - downloadBitmap.getWidth()) / 2,
                    (getMeasuredHeight() - downloadBitmap.getHeight()) / 2, null);
        }
    }

    /**
     * Makes the view square from the smaller of the two default sizes, then grows it by twice the
     * stroke width. For 100 by 80 with a stroke of 4, min is 80, the view measures 88 by 88, and
     * arcBounds spans 8 to 80 on both axes.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(),
                widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);
        int min = Math.min(width, height);
        setMeasuredDimension(min + strokeWidth * 2, min + strokeWidth * 2);
        arcBounds.set(strokeWidth * 2, strokeWidth * 2, min, min);
    }

    /**
     * Turning cancel on clears download and upload, while turning it off leaves them unchanged.
     * setDownload and setUpload follow the same rule for their own flag.
     */
    public void setCancel(boolean cancelled) {
        this.cancelled = cancelled;
        if (this.cancelled) {
            downloading = false;
            uploading = false;
        }
        invalidate();
    }

    public void setDownload(boolean downloading) {
        this.downloading = downloading;
        if (this.downloading) {
            this.cancelled = false;
            this.uploading = false;
        }
        invalidate();
    }

    /**
     * Plain updates go through updateProgress, so a value below the current progress has no
     * effect.
     */
    @Override
    public synchronized void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
    }

    public void setStrokeWidth(int width) {
        strokeWidth = width;
        progressPaint.setStrokeWidth(strokeWidth);
        inversePathPaint.setStrokeWidth(strokeWidth);
    }

    public void setUpload(boolean uploading) {
        this.uploading = uploading;
        if (this.uploading) {
            this.cancelled = false;
            this.downloading = false;
        }
        invalidate();
    }

    /**
     * Called from every constructor; the context-only constructor passes null attributes and style
     * 0. The fill color comes from attribute index 0 and falls back to a transparent color
     * resource.
     */
    public void applyAttributes(AttributeSet attrs, int defStyle) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                ResourceIds.CircularProgressBar, defStyle, 0);

        int fillColor = typedArray.getColor(0, getResources().getColor(
                R.color.bkg_transparent_6));
        typedArray.recycle();
        Resources res = getResources();

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);
        fillPaint.setAntiAlias(true);

        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(res.getColor(R.color.bkg_primary));
        backgroundPaint.setAlpha(res.getInteger(R.integer.alpha_10p));
        backgroundPaint.setAntiAlias(true);

        // isCompact is read here, during construction, and a subclass override is already in
        // effect at this point.
        strokeWidth = (int) res
                .getDimension(isCompact() ? R.dimen.default_min_plus_one_gap
                        : R.dimen.default_quarter_gap);

        int color = res.getColor(R.color.syncapp_accent);

        progressPaint.setColor(color);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        inversePathPaint.setColor(res.getColor(getProgressInversePathColor()));
        inversePathPaint.setAlpha(res.getInteger(getColorAlpha()));
        inversePathPaint.setAntiAlias(true);
        inversePathPaint.setStyle(Paint.Style.STROKE);
        inversePathPaint.setStrokeWidth(strokeWidth);

        alphaPaint.setAlpha(inversePathPaint.getAlpha());
        // The indeterminate spinner is tinted with the same accent color as the arc.
        getIndeterminateDrawable().setColorFilter(color,
                PorterDuff.Mode.MULTIPLY);

        loadBitmaps(res);
    }

    /**
     * Hook for subclasses; true selects the thinner stroke and drops the background discs.
     */
    public boolean isCompact() {
        return false;
    }

    /**
     * Returns an integer resource id, which applyAttributes reads as the track alpha.
     */
    public int getColorAlpha() {
        return R.integer.alpha_30p;
    }

    public int getProgressInversePathColor() {
        return R.color.bkg_primary;
    }

    /**
     * Goes around updateProgress so the bar can return to 0.
     */
    public synchronized void resetProgress() {
        super.setProgress(0);
        invalidate();
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs, defStyle);
    }

    /**
     * Decodes each shared icon only while its static field is still null, so later instances reuse
     * the first decode.
     */
    public void loadBitmaps(Resources res) {
        if (cancelBitmap == null) {
            cancelBitmap = BitmapFactory.decodeResource(res,
                    R.drawable.download_cancel_white_16);
        }

        if (downloadBitmap == null) {
            downloadBitmap = BitmapFactory.decodeResource(res,
                    R.drawable.download_white_16);
        }
        if (uploadBitmap == null) {
            uploadBitmap = BitmapFactory.decodeResource(res,
                    R.drawable.upload_white_16);
        }
    }
}
