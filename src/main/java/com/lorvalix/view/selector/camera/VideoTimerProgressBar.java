/*
 * A circular progress view shows recording progress as a filled disc with an arc drawn over it,
 * starting at the top. onMeasure sizes the square view and sets the arc bounds, and onDraw uses
 * those bounds and the paints prepared in initPaints. setProgress triggers a redraw each time it
 * is called.
 */
package com.lorvalix.view.selector.camera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lorvalix.R;

public class VideoTimerProgressBar extends ProgressBar {
    public final RectF arcBounds = new RectF();
    public final Paint strokePaint;
    public final Paint defaultPaint;
    public final Paint fillPaint;
    public final Paint overlayPaint;
    /**
     * Stroke width of the arc and the padding added around it during measuring.
     */
    public int gapWidth;

    public VideoTimerProgressBar(Context context) {
        super(context);
        this.strokePaint = new Paint();
        this.defaultPaint = new Paint();
        this.fillPaint = new Paint();
        this.overlayPaint = new Paint();
        initPaints();
    }

    /**
     * Both constructors call this, so every paint is configured before the first draw.
     */
    public void initPaints() {
        Resources res = this.getResources();

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(res.getColor(R.color.color_primary));
        fillPaint.setAntiAlias(true);

        gapWidth = (int) res.getDimension(R.dimen.default_min_gap);

        strokePaint.setColor(res.getColor(R.color.bkg_primary));
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(gapWidth);

        overlayPaint.setAlpha(defaultPaint.getAlpha());
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        float x = this.arcBounds.centerX();
        float y = this.arcBounds.centerY();
        // Uses the bounds' right edge plus the gap. With length 100 and gap 4, bounds run 8..100,
        // the centre is 54 and the radius is 52.
        float radius = (this.arcBounds.right + gapWidth) / 2.0F;
        canvas.drawCircle(x, y, radius, this.fillPaint);


        if (this.isIndeterminate()) {
            super.onDraw(canvas);
        } else {
            int progress = this.getProgress();
            float sweepAngle = 0.0F;
            if (this.getMax() > 0) {
                // The sweep is proportional to progress over max and starts at 270 degrees (the
                // top): 25 of 100 sweeps 90 degrees. A max of 0 or less draws no arc.
                sweepAngle = (float) progress / (float) this.getMax() * 360.0F;
            }

            canvas.drawArc(this.arcBounds, 270.0F, sweepAngle, false, this.strokePaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures a square: the shorter side plus two gaps. For example, 100 gives 108, and the
        // arc bounds run from two gaps in to the length.
        int length = getDefaultSize(this.getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(this.getSuggestedMinimumWidth(), widthMeasureSpec);
        length = Math.min(width, length);
        setMeasuredDimension(length + gapWidth * 2, length + gapWidth * 2);
        this.arcBounds.set(gapWidth * 2, gapWidth * 2, length, length);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Forces onDraw to run again so the arc follows each progress update.
        invalidate();
    }

    public VideoTimerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.strokePaint = new Paint();
        this.defaultPaint = new Paint();
        this.fillPaint = new Paint();
        this.overlayPaint = new Paint();
        initPaints();
    }
}
