package app.image.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.chat.poll.PollMessageView;
import app.sync2.SyncService;
import app.ui.AndroidUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Bitmap helpers shared by the list rows: letter avatars, display sizes of chat images and a cache
 * of drawables built once from a resource.
 */
public class BitmapLoader {

    /**
     * Drawables built from a resource id, kept until clearCache.
     */
    public static final Map<Integer, BitmapDrawable> drawableCache = new HashMap<>();

    public static synchronized void clearCache() {
        drawableCache.clear();
    }

    /**
     * A round avatar of the button size: bgColor with the first letter of the label in textColor.
     * An empty label gives a plain circle.
     */
    public static Drawable createLetterDrawable(String label, int textColor, int bgColor) {
        int size = AndroidUtils.getButtonSize();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(bgColor);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        String letter = label == null ? "" : label.trim();
        if (!letter.isEmpty()) {
            letter = letter.substring(0, Character.charCount(letter.codePointAt(0))).toUpperCase();
            paint.setColor(textColor);
            paint.setTextSize(size / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            paint.getTextBounds(letter, 0, letter.length(), bounds);
            canvas.drawText(letter, size / 2f, size / 2f + bounds.height() / 2f, paint);
        }
        return new BitmapDrawable(SyncService.getResources(), bitmap);
    }

    /**
     * The size an image of width x height is shown at in a chat row: the row's content width, with
     * the height following the aspect ratio up to 1.25 times the width. A zero side gives 0 x 0.
     */
    public static Point scaledSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return new Point(0, 0);
        }
        int shownWidth = PollMessageView.computeDefaultWidth();
        int shownHeight = (int) Math.min((long) height * shownWidth / width, (long) (shownWidth * 1.25));
        return new Point(shownWidth, shownHeight);
    }

    /**
     * Reads only the bounds of the image file; outWidth and outHeight are -1 when it is no image.
     */
    public static BitmapFactory.Options loadBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }
}
