/*
 * On older APIs it keeps one TransformAnimation per view in the shared ANIMATIONS map and stores
 * the translation there. It then invalidates the parent over the union of the bounds before and
 * after the change, so both the old and new positions are redrawn.
 */
package app.ui.arrow;

import android.graphics.RectF;
import android.view.View;

import app.transition.TransformAnimation;
import app.ui.AndroidUtils;

/**
 * Sets Y translation either natively or, on systems older than the supported API, through a
 * TransformAnimation.
 */
public final class TranslationCompat
{
    public static void setTranslationYCompat(View view, float value)
    {
        if (!AndroidUtils.isApiSupported())
        {
        	TransformAnimation animation = TransformAnimation.ANIMATIONS.get(view);
			
			// A cached animation that is no longer the view's current animation is replaced and
			// re-registered.
			if (animation == null || animation != view.getAnimation())
			{
				animation = new TransformAnimation(view);
				TransformAnimation.ANIMATIONS.put(view, animation);
			}
			
			// An unchanged value does no bounds work and no invalidation.
			if (animation.translationY != value)
			{
				View target = animation.viewRef.get();
				
				if (target != null)
				{
					// Captures the bounds before the change into tempRect for the union below.
					animation.computeBounds(animation.tempRect, target);
				}
				
				animation.translationY = value;
				
				target = animation.viewRef.get();
				
				if (target != null && target.getParent() != null)
				{
					RectF out = animation.tempRectOut;
					animation.computeBounds(out, target);
					// Union of old and new bounds; floor and ceil round outward so that partly
					// covered pixels are redrawn too.
					out.union(animation.tempRect);
					((View) target.getParent()).invalidate(
						(int) Math.floor(out.left),
						(int) Math.floor(out.top),
						(int) Math.ceil(out.right), 
						(int) Math.ceil(out.bottom));
				}
			}
        }
        else
        {
            view.setTranslationY(value);
        }
    }
}
