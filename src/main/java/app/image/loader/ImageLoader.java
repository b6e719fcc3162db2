package app.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.Fragment;

import app.contact.activity.ActionBarActivityBase;
import app.token.Token;
import app.ui.AndroidUtils;

import c.b.a.c_2;
import c.b.a.i;
import c.b.a.j;
import c.b.a.r.g;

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
                    j loader =
                        fragment != null ? c_2.a (fragment) :
                            activity != null ? Build.VERSION.SDK_INT < 17 ? c_2.a (activity) :
                                activity.isDestroyed () ? null : c_2.a (activity) : null;

                    if (loader != null)
                        loader.a (source).a (width, height);
                } catch (Exception e) {
                    // ignored
                }
            }
        };

        ((AndroidUtils) null).mainHandler.post (task);
    }

    public static i <Bitmap> loadBitmapFromActivity (ActionBarActivityBase activity, File source) {
        i <Bitmap> loader = c_2.a (activity).e ();
        loader.a (defaultOptions ());
        // The source is set directly and the flag marked, instead of through a load call.
        loader.h_3 = source;
        loader.n = true;
        return loader;
    }

    public static i <Bitmap> loadBitmap (Context context, File source) {
        i <Bitmap> loader = c_2.d (context).e ();
        loader.a (defaultOptions ());
        loader.h_3 = source;
        loader.n = true;
        return loader;
    }

    public static i <Bitmap> loadBitmapResource (ActionBarActivityBase activity, int resId) {
        i <Bitmap> loader = c_2.a (activity).e ();
        loader.a (defaultOptions ());
        loader.a (Integer.valueOf (resId));
        return loader;
    }

    public static i <Drawable> loadDrawableFromActivity (ActionBarActivityBase activity, File source) {
        i <Drawable> loader = c_2.a (activity).f ();
        loader.h_3 = source;
        loader.n = true;
        loader.a (defaultOptions ());
        return loader;
    }

    public static i <Drawable> loadDrawable (Context context, File source) {
        i <Drawable> loader = c_2.d (context).f ();
        loader.h_3 = source;
        loader.n = true;
        loader.a (defaultOptions ());
        return loader;
    }

    public static i <Drawable> loadDrawableResource (ActionBarActivityBase activity, int resId) {
        i <Drawable> loader = c_2.a (activity).f ();
        loader.a (Integer.valueOf (resId));
        loader.a (defaultOptions ());
        return loader;
    }

    public static i <Drawable> loadDrawableFromPath (Context context, String source) {
        i <Drawable> loader = c_2.d (context).f ();
        loader.h_3 = source;
        loader.n = true;
        loader.a (defaultOptions ());
        return loader;
    }

    public static g defaultOptions () {
        // Every static loader uses these options; changing them affects all images loaded here.
        return new g ().a (c.b.a.n.m.j.c_4);
    }

}
