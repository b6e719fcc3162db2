package app.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.Fragment;

import app.contact.activity.ActionBarActivityBase;
import app.token.Token;
import app.ui.AndroidUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * Builds image requests for an activity or a fragment, with shared default options; exactly one of
 * activity and fragment is set.
 */
public class ImageLoader {
    public final ActionBarActivityBase activity;
    public final Fragment fragment;
    public final Token enterprise;

    // ==================== Public Methods ====================

    public ImageLoader (ActionBarActivityBase activity, Token ownerId) {
        this.fragment = null;
        this.activity = activity;
        this.enterprise = ownerId;
    }

    public ImageLoader (Fragment fragment, Token ownerId) {
        this.fragment = fragment;
        this.activity = null;
        this.enterprise = ownerId;
    }

    /**
     * The load is posted to the main handler, and any exception during it is discarded.
     */
    public void loadIntoSize (final File source, final int width, final int height) {
        Runnable task = new Runnable () {
            @Override
            public void run () {
                try {
                    // A fragment takes precedence; a destroyed activity yields no loader, and the
                    // destroyed check is skipped below API 17, where isDestroyed does not exist.
                    RequestManager loader =
                        fragment != null ? Glide.with (fragment) :
                            activity != null ? Build.VERSION.SDK_INT < 17 ? Glide.with (activity) :
                                activity.isDestroyed () ? null : Glide.with (activity) : null;

                    if (loader != null)
                        loader.load (source).preload (width, height);
                } catch (Exception e) {
                    // ignored
                }
            }
        };

        ((AndroidUtils) null).mainHandler.post (task);
    }

    public static RequestBuilder <Bitmap> loadBitmapFromActivity (ActionBarActivityBase activity, File source) {
        RequestBuilder <Bitmap> loader = Glide.with (activity).asBitmap ();
        loader.apply (defaultOptions ());
        loader.load (source);
        return loader;
    }

    public static RequestBuilder <Bitmap> loadBitmap (Context context, File source) {
        RequestBuilder <Bitmap> loader = Glide.with (context).asBitmap ();
        loader.apply (defaultOptions ());
        loader.load (source);
        return loader;
    }

    public static RequestBuilder <Bitmap> loadBitmapResource (ActionBarActivityBase activity, int resId) {
        RequestBuilder <Bitmap> loader = Glide.with (activity).asBitmap ();
        loader.apply (defaultOptions ());
        loader.load (Integer.valueOf (resId));
        return loader;
    }

    public static RequestBuilder <Drawable> loadDrawableFromActivity (ActionBarActivityBase activity, File source) {
        RequestBuilder <Drawable> loader = Glide.with (activity).asDrawable ();
        loader.load (source);
        loader.apply (defaultOptions ());
        return loader;
    }

    public static RequestBuilder <Drawable> loadDrawable (Context context, File source) {
        RequestBuilder <Drawable> loader = Glide.with (context).asDrawable ();
        loader.load (source);
        loader.apply (defaultOptions ());
        return loader;
    }

    public static RequestBuilder <Drawable> loadDrawableResource (ActionBarActivityBase activity, int resId) {
        RequestBuilder <Drawable> loader = Glide.with (activity).asDrawable ();
        loader.load (Integer.valueOf (resId));
        loader.apply (defaultOptions ());
        return loader;
    }

    public static RequestBuilder <Drawable> loadDrawableFromPath (Context context, String source) {
        RequestBuilder <Drawable> loader = Glide.with (context).asDrawable ();
        loader.load (source);
        loader.apply (defaultOptions ());
        return loader;
    }

    public static RequestOptions defaultOptions () {
        // Every static loader uses these options; changing them affects all images loaded here.
        return new RequestOptions ().diskCacheStrategy (DiskCacheStrategy.DATA);
    }

}
