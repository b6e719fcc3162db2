/*
 * Base for a horizontal color slider. onSizeChanged derives the track and thumb geometry from the
 * view size. onDraw paints the track with the subclass's trackShader and the thumb filled with the
 * current ARGB values. onTouchEvent moves the thumb within the track and reports its pixel X to
 * setValue. initPaints must run before the first draw, because the paints start null.
 */
package app.ui.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public abstract class AbstractSlider extends View
{
	public abstract void setValue(float value);

	// Track dimensions
	public float width;
	public float height;

	// inner track dimensions
	public float thumbMaxX;

	public float trackLeft;
	public float trackTop;
	public float trackRight;
	public float trackBottom;
	public float trackHeight;

	// Color tracks
	public RectF trackRect = new RectF();
	public Shader trackShader;
	public Paint valuePaint;

	// Slider thumb
	public Paint trackPaint;
	public Paint thumbShadowPaint;
	public float thumbX;
	public float thumbY;
	public float thumbRadius;
	public float thumbInnerRadius;

	public int red;
	public int green;
	public int blue;
	public int alpha;


	// Is button being dragged
	public boolean dragging = false;
	/**
	 * Not read anywhere in this class.
	 */
	public boolean enabled = true;

	public AbstractSlider(Context context)
	{
		super(context);
	}

	public AbstractSlider(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AbstractSlider(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public abstract int getColorValue();

	public void initPaints()
	{
		trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		thumbShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		alpha = 255;
		red = 0;
		green = 0;
		blue = 0;

		thumbShadowPaint.setColor(0xFF000000);
		thumbShadowPaint.setAlpha(100);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		trackPaint.setShader(trackShader);
		canvas.drawRect(trackRect, trackPaint);

		canvas.drawCircle(thumbX, thumbY, thumbRadius, thumbShadowPaint);

		valuePaint.setColor(Color.argb(alpha, red, green, blue));
		canvas.drawCircle(thumbX, thumbY, thumbInnerRadius, valuePaint);
	}

	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		width = w;
		height = h;

		// The track fills the middle half of the height; h=40 gives top 10, bottom 30, height 20,
		// inner radius 15 and outer radius 19. With w=200 that gives left 19, right 181 and
		// thumbMaxX 162.
		trackTop = height * 0.25f;
		trackBottom = height * 0.75f;
		trackHeight = trackBottom - trackTop;

		thumbInnerRadius = trackHeight * 0.75f;
		thumbRadius = trackHeight * 0.95f;

		// The inset by thumbRadius keeps the whole thumb on screen at either end of the track.
		trackLeft = thumbRadius;
		trackRight = width - trackLeft;
		thumbMaxX = trackRight - trackLeft;

		trackRect.set(trackLeft, trackTop, trackRight, trackBottom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A 1 px tolerance at the track ends.
		final float epsilon = 1f;

		float coordX = event.getX();

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			dragging = true;
			// A press outside the thumb's horizontal span or the track does not jump the thumb,
			// but dragging is still set, so a later move inside the track moves it.
			if ((coordX < thumbX - thumbRadius) || (coordX > thumbX + thumbRadius)
				|| (coordX < trackLeft - epsilon) || (coordX > trackRight + epsilon))
			{
				return true;
			}
			// Truncated to whole pixels; setValue receives the pixel position, not a normalized
			// value.
			thumbX = (int) coordX;
			setValue(thumbX);
			invalidate();
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			if ((dragging) && (coordX >= trackLeft - epsilon) && (coordX <= trackRight + epsilon))
			{
				thumbX = (int) coordX;
				setValue(thumbX);
				invalidate();
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
			dragging = false;

		// Consumes every touch event so the slider keeps receiving the gesture.
		return true;
	}
}
