/*
 * Builds and loads bitmaps for list rows: letter avatars drawn on a canvas, display sizes for chat
 * images, bounds-only and down-sampled decodes, poll-type icons, and Glide requests that show a
 * round photo over a letter placeholder. createLetterDrawable also supplies the placeholder for
 * loadInto. The Uri loader decodes in two passes, bounds first and then pixels, and reopens the
 * stream between them. drawableCache is a static map shared by all callers and is only emptied by
 * clearCache.
 */
package app.image.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import app.chat.poll.PollMessageView;
import app.contact.activity.ActionBarActivityBase;
import app.sync.model.SyncConstants;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.util.ColorPalette;
import app.token.Token;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.lorvalix.R;

import java.io.File;
import java.io.InputStream;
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
        // The radius is half the side, so the circle touches all four edges; for a size of 96 it
        // is centred at 48,48 with radius 48.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        String letter = label == null ? "" : label.trim();
        if (!letter.isEmpty()) {
            // Taking the char count of the first code point keeps a surrogate pair, such as an
            // emoji, whole instead of cutting it in half.
            letter = letter.substring(0, Character.charCount(letter.codePointAt(0))).toUpperCase();
            paint.setColor(textColor);
            paint.setTextSize(size / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            paint.getTextBounds(letter, 0, letter.length(), bounds);
            // The CENTER alignment centres the letter horizontally; the baseline is moved down by
            // half the glyph height so the letter sits around the vertical centre.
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
        // Worked: a 400 x 800 image with a shown width of 300 gives 800*300/400 = 600, capped at
        // 300*1.25 = 375, so the result is 300 x 375. The long product keeps height * width from
        // overflowing int.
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

    /**
     * The image at the uri, scaled down so that its longer side is at most maxSide pixels (smaller
     * images keep their size); null when it cannot be read as an image.
     */
    public static Bitmap loadBitmap(Uri uri, int maxSide) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The first pass only fills outWidth and outHeight and consumes the stream, so a
            // second stream is opened below for the real decode.
            InputStream in = SyncService.INSTANCE.context.getContentResolver().openInputStream(uri);
            try {
                BitmapFactory.decodeStream(in, null, bounds);
            } finally {
                in.close();
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Worked: for a longer side of 4000 and maxSide 1000 the loop stops at 4, because
            // 4000/4 = 1000 still reaches maxSide and 4000/8 = 500 does not; the decode is then
            // about 1000 pixels long.
            int longer = Math.max(bounds.outWidth, bounds.outHeight);
            // Halving while the result stays at least maxSide keeps the final scale-down small.
            while (longer / (options.inSampleSize * 2) >= maxSide) {
                options.inSampleSize *= 2;
            }
            in = SyncService.INSTANCE.context.getContentResolver().openInputStream(uri);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            if (bitmap == null) {
                return null;
            }
            int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
            // Sampling only goes by powers of two, so the decoded image can still exceed maxSide:
            // a 3000 side with maxSide 1000 decodes at 1500. This step scales it the rest of the
            // way, keeping the aspect ratio and each side at least 1.
            if (side > maxSide) {
                float scale = (float) maxSide / side;
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                // createScaledBitmap can return the same object when no scaling is needed;
                // recycling it then would free the bitmap being returned.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
            return bitmap;
        } catch (Exception e) {
            AppLogger.logError(e, "BitmapLoader.loadBitmap " + uri);
            return null;
        }
    }

    /**
     * The whole image file; null for a missing file or one that is no image.
     */
    public static Bitmap loadBitmap(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * The small icon of a poll type, or null for a type without one.
     */
    public static Drawable pollTypeDrawable(byte pollType) {
        int resId = SyncConstants.typeIconRes(pollType);
        // A resource id of 0 is treated as a type without an icon.
        return resId == 0 ? null : SyncService.getResources().getDrawable(resId);
    }

    /**
     * Shows the photo file round in the view, with the letter avatar of the name (coloured by the
     * key) while it loads or when there is no file yet.
     */
    public static void loadInto(ActionBarActivityBase activity, File file, ImageView view, String name, Token colorKey) {
        // The placeholder is built even when the file exists, because the Glide request below
        // shows it until the photo is decoded.
        Drawable placeholder = createLetterDrawable(name,
                SyncService.getResources().getColor(R.color.syncapp_text_inverse_1), ColorPalette.colorFor(colorKey));
        if (file == null || !file.exists()) {
            view.setImageDrawable(placeholder);
            return;
        }
        int size = AndroidUtils.getButtonSize();
        RequestBuilder<Drawable> request = ImageLoader.loadDrawable(activity, file);
        // circleCropTransform makes the photo round, and override decodes it at the button size,
        // the same side as the letter avatar.
        request.apply(RequestOptions.circleCropTransform().override(size, size).placeholder(placeholder));
        request.into(view);
    }
}
