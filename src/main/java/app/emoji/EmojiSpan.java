/*
 * Span that draws a sticker image from a drawable resource in a square of the given size,
 * optionally desaturated to gray.
 */
package app.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class EmojiSpan extends android.text.style.DynamicDrawableSpan
{
	public final Context context;
	
	public final int resId;

	public final boolean grayscale;

	public final int size;
	
	public Drawable drawable;
	
	public EmojiSpan(Context context, int resId, int size, boolean grayscale)
	{
		this.context = context;
		this.resId = resId;
		this.size = size;
		this.grayscale = grayscale;
	}
	
	
	@Override
	public Drawable getDrawable()
	{
		// Loaded once and cached; mutate keeps the bounds and color filter from reaching other
		// users of the same resource drawable.
		if (drawable == null)
		{
			drawable = android.support.v4.content.ContextCompat.getDrawable(context, resId);
			drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(drawable.mutate());
			drawable.setBounds(0, 0, size, size);

			if (grayscale)
			{
				var matrix = new android.graphics.ColorMatrix();
				matrix.setSaturation(0);
				drawable.setColorFilter(new android.graphics.ColorMatrixColorFilter(matrix));
			}
		}
		return drawable;
	}
	
}
