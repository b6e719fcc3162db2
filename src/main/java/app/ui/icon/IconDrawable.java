/*
 * A Drawable that draws one glyph, given as a hexadecimal code string, centred in its bounds with
 * a text paint and a chosen typeface. The constructor sets up the paint, colour, typeface and
 * text. Each change that affects size calls updateMeasurements, which refreshes the stored bounds
 * used for the intrinsic size. State changes recolour the paint through the tint list.
 */
package app.ui.icon;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

public class IconDrawable extends Drawable {
    public ColorStateList tint;
    public TextPaint paint;
    public CharSequence text = "";
    public Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    /**
     * updateMeasurements fills this with the measured text size, but onBoundsChange overwrites it
     * with the assigned bounds. The intrinsic size therefore reports whichever was set last.
     */
    public Rect bounds;
    public Resources resources;

    public IconDrawable(Context context, String value, int widthDp, Typeface typeface) {
        super();
        resources = context.getResources();
        bounds = new Rect();
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.density = resources.getDisplayMetrics().density;
        paint.setDither(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // Converts 24 sp to pixels; at a display density of 2 with the default font scale, this
        // gives 48 px.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, resources.getDisplayMetrics());
        if (textSize != paint.getTextSize()) {
            paint.setTextSize(textSize);
            updateMeasurements();
        }

        // widthDp is passed to getColor as a colour resource id. The single-colour list gives the
        // same colour for every state.
        tint = ColorStateList.valueOf(resources.getColor(widthDp));
        updateColorForState(this.getState());

        paint.setFakeBoldText(false);
        paint.setTextSkewX(0f);

        setIconTypeface(typeface);

        // The value is parsed as hexadecimal and cast to char, so only the low 16 bits are kept;
        // for example, "f007" becomes the single char U+F007. A non-hex string throws
        // NumberFormatException.
        String ucvalue = "" + (char) Long.parseLong(value, 16);
        if(ucvalue == null) {
            ucvalue = "";
        }
        this.text = ucvalue;
        updateMeasurements();
    }

    public void setIconTypeface(Typeface tf) {
        if (paint.getTypeface() != tf) {
            paint.setTypeface(tf);
            updateMeasurements();
        }
    }

    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // save and restoreToCount undo the translate, leaving the canvas as it was for any drawing
        // that follows.
        int restoreTo = canvas.save();
        canvas.translate(bounds.left, bounds.top);

        int x = getBounds().width() / 2;
        float y = getBounds().height() / 2;

        float descent = paint.descent();
        float ascent = paint.ascent();
        // Shifting by half of ascent plus descent centres the glyph vertically on y. For example,
        // with ascent -40, descent 10 and height 100, y is 50 and the baseline is 50 - (-30)/2 =
        // 65.
        int baseline = (int) (y - (descent + ascent) / 2);

        canvas.drawText(text.toString(), x, baseline, paint);

        canvas.restoreToCount(restoreTo);
    }

    public int getIntrinsicHeight() {
        return bounds.isEmpty() ? -1 : bounds.bottom - bounds.top;
    }

    public int getIntrinsicWidth() {
        return bounds.isEmpty() ? -1 : bounds.right - bounds.left;
    }

    public int getOpacity() {
        return paint.getAlpha();
    }

    public boolean isStateful() {
        return tint.isStateful();
    }

    public void onBoundsChange(Rect bounds) {
        this.bounds.set(bounds);
    }

    /**
     * Returns true only when the colour actually changed, which tells the framework a redraw is
     * needed.
     */
    public boolean onStateChange(int[] state) {
        boolean invalidate = false;
        invalidate |= updateColorForState(state);
        return invalidate;
    }

    public void setAlpha(int alpha) {
        if (paint.getAlpha() != alpha) {
            paint.setAlpha(alpha);
        }
    }

    public void setColorFilter(ColorFilter cf) {
        if (paint.getColorFilter() != cf) {
            paint.setColorFilter(cf);
        }
    }

    public final void updateMeasurements() {

        // Measures the text as a single line at its desired width and stores the layout's size as
        // the bounds, then requests a redraw.
        int textWidth = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
        StaticLayout staticLayout = new StaticLayout(text, paint, textWidth, alignment, 1.0f, 0f, false);
        bounds.set(0, 0, staticLayout.getWidth(), staticLayout.getHeight());

        invalidateSelf();
    }

    public final boolean updateColorForState(int[] state) {
        // -1 is the fallback when no state matches; as an ARGB int it is opaque white.
        int color = tint.getColorForState(state, -1);
        if (paint.getColor() != color) {
            paint.setColor(color);
            return true;
        } else {
            return false;
        }
    }
}
