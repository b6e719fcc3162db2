/*
 * Draws a filled, anti-aliased triangle pointing right that fills the view. The path is rebuilt in
 * onLayout whenever the bounds change and painted in onDraw with the current paint color.
 */
package app.ui.arrow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class ArrowView extends View
{
    /**
     * Dark grey with alpha 224 out of 255, so slightly see-through.
     */
    public static final int DEFAULT_COLOR = Color.argb(224, 66, 66, 66);

    public Paint paint;
    public Path path;

    public ArrowView(Context context)
    {
        super(context);

        path = new Path();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        setColor(DEFAULT_COLOR);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if (changed)
        {
            path.reset();
            // Vertices are bottom-left, middle of the right edge and top-left; a 20x40 view gives
            // (0,40), (20,20), (0,0).
            path.moveTo(0, ArrowView.this.getHeight());
            path.lineTo(ArrowView.this.getWidth(), ArrowView.this.getHeight() / 2);
            path.lineTo(0, 0);
            path.close();
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    public void setColor(int color)
    {
        paint.setColor(color);
    }
}
