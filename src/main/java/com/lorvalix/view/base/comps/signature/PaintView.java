/*
 * Records a signature drawn by touch and draws it back. onTouchEvent adds points in view-relative
 * units to strokes, and onDraw scales them by the current size into one Path per stroke.
 * getStrokes and loadStrokes turn the same list into text and back, so a saved signature can be
 * shown again, with readOnly blocking new drawing.
 */
package com.lorvalix.view.base.comps.signature;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Canvas for a hand-drawn signature. The strokes are kept as points relative to the view size, so
 * a signature drawn on one screen shows the same on another; as text each stroke is a list of
 * "x,y" points joined by spaces, and strokes are joined by ';'.
 */
public class PaintView extends View {

    /**
     * Each point is {x / width, y / height}. This is normally between 0 and 1, since touches are
     * taken relative to the view.
     */
    public final List<List<float[]>> strokes = new ArrayList<>();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean readOnly;

    public PaintView(Context context) {
        this(context, null);
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // A 3 dp line, for example 6 px at density 2, with round ends and joins.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void reset() {
        strokes.clear();
        invalidate();
    }

    /**
     * Replaces the strokes with the ones in the text; null or empty text clears the canvas.
     */
    public void loadStrokes(String text) {
        strokes.clear();
        if (text != null && !text.isEmpty()) {
            // Strokes are split on ';' and points on single spaces. An item without a comma after
            // its first character, such as "" or ",5", is skipped. A number that fails to parse
            // throws NumberFormatException, and the strokes read before it stay loaded.
            for (String strokeText : text.split(";")) {
                List<float[]> stroke = new ArrayList<>();
                for (String point : strokeText.trim().split(" ")) {
                    int comma = point.indexOf(',');
                    if (comma > 0) {
                        stroke.add(new float[]{Float.parseFloat(point.substring(0, comma)),
                                Float.parseFloat(point.substring(comma + 1))});
                    }
                }
                // Empty strokes are dropped, so onDraw can always read the first point.
                if (!stroke.isEmpty()) {
                    strokes.add(stroke);
                }
            }
        }
        invalidate();
    }

    /**
     * The strokes as text; an empty canvas gives "".
     */
    public String getStrokes() {
        // For example, two strokes give "0.1,0.2 0.3,0.4;0.5,0.5". Floats are written with
        // Float.toString, which loadStrokes' parseFloat reads back.
        StringBuilder sb = new StringBuilder();
        for (List<float[]> stroke : strokes) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            boolean first = true;
            for (float[] p : stroke) {
                if (!first) {
                    sb.append(' ');
                }
                first = false;
                sb.append(p[0]).append(',').append(p[1]);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a size the touch cannot be turned into relative units, so the event is left
        // unhandled.
        if (readOnly || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        // For example, x 240 in a 480 px wide view is stored as 0.5.
        float[] point = {event.getX() / getWidth(), event.getY() / getHeight()};
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each touch-down starts a new stroke. Moves and the lift add to the last stroke.
                List<float[]> stroke = new ArrayList<>();
                stroke.add(point);
                strokes.add(stroke);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!strokes.isEmpty()) {
                    strokes.get(strokes.size() - 1).add(point);
                }
                break;
            default:
                // Other actions, such as a second finger, are not consumed and do not redraw.
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        for (List<float[]> stroke : strokes) {
            Path path = new Path();
            float[] start = stroke.get(0);
            path.moveTo(start[0] * w, start[1] * h);
            // A single point gets a half-pixel line, so the round cap draws a dot where there
            // would otherwise be nothing.
            if (stroke.size() == 1) {
                path.lineTo(start[0] * w + 0.5f, start[1] * h);
            }
            for (int i = 1; i < stroke.size(); i++) {
                path.lineTo(stroke.get(i)[0] * w, stroke.get(i)[1] * h);
            }
            canvas.drawPath(path, paint);
        }
    }
}
