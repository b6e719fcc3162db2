/*
 * Emulates view properties such as alpha, scale, translation, rotation and pivot with a
 * zero-duration Animation that stays on its view. Callers set the public fields, and
 * applyTransformation rebuilds the matrix from them each time it is drawn. computeBounds runs the
 * same applyTransform on a fresh matrix to find where the transformed view lies in its parent.
 */
package app.transition;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import app.ui.AndroidUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Animation for properties: alpha, scaleX, scaleY, translationX, translationY, rotationX, rotationY, rotationZ, pivotX and pivotY.
 */
public final class TransformAnimation extends Animation {

	public static final boolean ENABLE_DEBUG = false;
	/**
	 * The WeakHashMap drops an entry once its view is no longer strongly reachable.
	 */
	public static final Map<View, TransformAnimation> ANIMATIONS;

	/**
	 * Held weakly, so once the view is collected applyTransformation does nothing.
	 */
	public final WeakReference<View> viewRef;
	public boolean hasPivot;
	public float pivotX, pivotY;
	public float translationX, translationY;
	public float rotationX, rotationY, rotationZ;
	public final Camera camera = new Camera();
	public float alpha = 1;
	public float scaleX = 1;
	public float scaleY = 1;

	static {
		AndroidUtils.isApiSupported();
		ANIMATIONS = new WeakHashMap<>();
	}

	public TransformAnimation(View view) {

		// With zero duration and fill-after, the transform applies at once and stays applied.
		setDuration(0);
		setFillAfter(true);

		view.setAnimation(this);
		this.viewRef = new WeakReference<>(view);
	}

	public final RectF tempRect = new RectF();
	public final RectF tempRectOut = new RectF();
	public final Matrix tempMatrix = new Matrix();

	/**
	 * Apply transformation to the specified rectangle under specific view.
	 */
	public final void computeBounds(RectF rectOut, View view) {

		RectF rect = rectOut;

		rect.set(0, 0, view.getWidth(), view.getHeight());

		Matrix matrix = tempMatrix;
		matrix.reset();

		applyTransform(matrix, view);

		matrix.mapRect(rect);
		rect.offset(view.getLeft(), view.getTop());

		// A negative scale or a flip can invert the mapped rectangle, so the edges are swapped to
		// keep left <= right and top <= bottom.
		if (rect.right < rect.left) {
			float temp = rect.left;
			rect.left = rect.right;
			rect.right = temp;
		}

		if (rect.bottom < rect.top) {
			float temp = rect.top;
			rect.top = rect.bottom;
			rect.bottom = temp;
		}
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation transformation) {

		View view = viewRef.get();

		if (view != null) {

			transformation.setAlpha(alpha);

			applyTransform(transformation.getMatrix(), view);
		}


	}

	public final void applyTransform(Matrix matrix, View view) {
		float width = view.getWidth();
		float height = view.getHeight();

		// Without an explicit pivot, the view's center is used.
		float pivotX = this.hasPivot ? this.pivotX : width / 2F;
		float pivotY = this.hasPivot ? this.pivotY : height / 2F;

		float rotationX = this.rotationX, rotationY = this.rotationY, rotationZ = this.rotationZ;

		if (rotationX != 0 || rotationY != 0 || rotationZ != 0) {

			Camera camera = this.camera;
			camera.save();

			camera.rotateX(rotationX);
			camera.rotateY(rotationY);
			camera.rotateZ(-rotationZ);

			// getMatrix overwrites the matrix, so the rotation must be the first step applied.
			camera.getMatrix(matrix);
			camera.restore();

			// Moves the pivot to the origin before rotating and back afterwards, so the view
			// rotates around the pivot.
			matrix.preTranslate(-pivotX, -pivotY);
			matrix.postTranslate(pivotX, pivotY);
		}

		float sx = this.scaleX;
		float sy = this.scaleY;

		if (sx != 1 || sy != 1) {
			matrix.postScale(sx, sy);
			// Compensates so the pivot stays fixed while scaling. With width 100, pivotX 50 and sx
			// 2, the shift is (200-100) * -(0.5) = -50.
			matrix.postTranslate((sx * width - width) * -(pivotX / width), (sy * height - height) * -(pivotY / height));
		}

		matrix.postTranslate(this.translationX, this.translationY);
	}
}
