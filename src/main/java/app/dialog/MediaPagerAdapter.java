package app.dialog;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.lorvalix.R;

import java.io.File;

import app.image.loader.ImageLoader;

/**
 * Base adapter whose pages are the views themselves, so destroy removes the view and
 * isViewFromObject compares by identity.
 */
public abstract class MediaPagerAdapter extends a.b.g.k.l {

    public BaseMediaPagerActivity activity;

    public MediaPagerAdapter(BaseMediaPagerActivity v) {
        activity = v;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean a(View view, Object object) {
        return view == object;
    }

    public View createPageView(ViewGroup container, File file) {
        e.a.a.a.c_2 photoView = new e.a.a.a.c_2(container.getContext());
        e.a.a.a.e_2 attacher = new e.a.a.a.e_2(photoView);
        attacher.o = new e.a.a.a.e_2.h() {

            @Override
            public void a() {
                activity.toggleToolbar();
            }
        };

        c.b.a.i<Drawable> request = ImageLoader.loadDrawableFromActivity(activity, file);
        // The file's last-modified time is part of the cache key, so an edited file on the same
        // path is loaded again instead of served from cache.
        c.b.a.r.g options = new c.b.a.r.g()
                .a(new c.b.a.s.c_2(String.valueOf(file.lastModified())))
                .f()
                .a(c.b.a.n.m.j.b);
        request.a(options);
        request.a(photoView);
        // PNG files get a solid background, presumably so transparent areas show against it; the
        // extension check ignores case.
        if (file.getName().toLowerCase().endsWith("png")) {
            int color = container.getResources().getColor(R.color.bkg_primary);
            container.setBackgroundColor(color);
        } else {
            container.setBackgroundDrawable(null);
        }

        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return photoView;
    }
}
