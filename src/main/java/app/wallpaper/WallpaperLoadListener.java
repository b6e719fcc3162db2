/*
 * Glide listener that stores a finished wallpaper bitmap in a WallpaperManager's drawable field.
 * It updates no view, so the image appears on the next display call.
 */
package app.wallpaper;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class WallpaperLoadListener implements RequestListener {
    public final WallpaperManager target;

    public WallpaperLoadListener(WallpaperManager wallpaperManager) {
        this.target = wallpaperManager;
    }

    @Override
    public boolean onResourceReady(Object obj, Object obj2, Target target2, DataSource dataSource, boolean z) {
        Bitmap bitmap = (Bitmap) obj;
        WallpaperManager wallpaperManager = this.target;
        wallpaperManager.drawable = new BitmapDrawable(bitmap);
        // Returning false lets Glide go on to notify the request's target as usual.
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException glideException, Object obj, Target target2, boolean z) {
        // A failed load leaves the manager's drawable unchanged.
        return false;
    }
}
