/*
 * Keeps the chat wallpaper as a Drawable and saves the choice in the PrefWallpaper preference as a
 * "type,value" string. The type is a WallpaperType value, and the value is a color, an image path
 * or a placeholder. apply records a new choice and sets the drawable at once. applyPath rebuilds
 * the drawable from the preference, or from a cached file when given a name. display draws the
 * drawable, reloading it first when it is null. Bitmaps are center-cropped through a matrix, and
 * picked images are decoded down to about screen size.
 */
package app.wallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import app.contact.activity.ActionBarActivityBase;
import app.contact.dialog.wallpaper.WallpaperPickerDialog;
import app.image.loader.ImageLoader;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;

public class WallpaperManager {
    /**
     * Color strings in the form Color.parseColor accepts. getPalette returns this same static
     * array, so a caller that changes it changes it for every user.
     */
    public static String[] palette = {"#FFEBEE", "#FFCDD2", "#EF9A9A", "#FCE4EC", "#F8BBD0", "#F48FB1", "#F3E5F5", "#E1BEE7", "#CE93D8", "#EDE7F6", "#D1C4E9", "#B39DDB", "#E8EAF6", "#C5CAE9", "#9FA8DA", "#E3F2FD", "#BBDEFB", "#90CAF9", "#E1F5FE", "#B3E5FC", "#81D4FA", "#E0F7FA", "#B2EBF2", "#80DEEA", "#E0F2F1", "#B2DFDB", "#80CBC4", "#E8F5E9", "#C8E6C9", "#A5D6A7", "#F1F8E9", "#DCEDC8", "#C5E1A5", "#F9FBE7", "#F0F4C3", "#E6EE9C", "#FFFDE7", "#FFF9C4", "#FFF59D", "#FFF8E1", "#FFECB3", "#FFE082", "#FFF3E0", "#FFE0B2", "#FFCC80", "#FBE9E7", "#FFCCBC", "#FFAB91", "#EFEBE9", "#D7CCC8", "#BCAAA4", "#FAFAFA", "#F5F5F5", "#EEEEEE", "#ECEFF1", "#CFD8DC", "#B0BEC5", "#FFFFFF", "#000000", "#ffe0bd"};
    /**
     * Null means either not loaded yet or no wallpaper (None); display reloads in both cases.
     */
    public Drawable drawable = null;
    /**
     * Last argument given to applyPath; display passes it again when it reloads.
     */
    public String path = null;

    public enum WallpaperType {
        None(-1),
        SolidColor(0),
        Image(1),
        Default(2);
        
        public int value;

        WallpaperType(int i) {
            this.value = i;
        }

        /**
         * Unknown values fall back to Default, so a stored type of 5 yields Default rather than an
         * error.
         */
        public static WallpaperType fromValue(int i) {
            for (WallpaperType wallpaperType : values()) {
                if (wallpaperType.value == i) {
                    return wallpaperType;
                }
            }
            return Default;
        }
    }

    public interface WallpaperPickerListener {
    }

    public WallpaperManager() {
        // Reads the saved preference at once; if nothing is saved, applyDefault also writes the
        // default choice.
        applyPath(null);
    }

    public String[] getPalette() {
        return palette;
    }

    public void applyPath(String str) {
        this.path = str;
        if (str == null) {
            String string = ActivityLauncher.getPrefStore().getString2("PrefWallpaper");
            if (string != null) {
                String[] split = string.split(",");
                WallpaperType fromValue = WallpaperType.fromValue(Integer.parseInt(split[0]));
                // None clears the drawable, and its second field is never read.
                if (fromValue.equals(WallpaperType.None)) {
                    this.drawable = null;
                    return;
                }
                String str2 = split[1];
                if (fromValue.equals(WallpaperType.SolidColor)) {
                    this.drawable = new ColorDrawable(Color.parseColor(str2));
                } else if (fromValue.equals(WallpaperType.Image)) {
                    // A saved image that has since been deleted falls back to the default resource
                    // wallpaper, and the preference is left as it is.
                    if (str2 == null || !new File(str2).exists()) {
                        this.drawable = SyncService.getResources().getDrawable(getDefaultResId());
                    } else {
                        this.drawable = new BitmapDrawable(BitmapFactory.decodeFile(str2));
                    }
                } else if (fromValue.equals(WallpaperType.Default)) {
                    this.drawable = SyncService.getResources().getDrawable(getDefaultResId());
                }
            } else {
                // With no saved preference, the default color wallpaper is both set and saved.
                applyDefault();
            }
        } else {
            // A non-null name is resolved through the attachment cache. The load is asynchronous,
            // so drawable keeps its current value until WallpaperLoadListener sets it.
            File cachedFile = SyncService.INSTANCE.attachmentCache.profileFile(str);
            if (!cachedFile.exists()) {
                this.drawable = SyncService.getResources().getDrawable(getDefaultResId());
            } else {
                RequestBuilder<Bitmap> bitmap = ImageLoader.loadBitmap(SyncService.INSTANCE.context, cachedFile);
                bitmap.addListener(new WallpaperLoadListener(this));
                // Asks Glide for a bitmap at screen width and height.
                bitmap.submit(AndroidUtils.getScreenWidth(), AndroidUtils.getScreenHeight());
            }
        }
    }

    public void reset() {
        this.drawable = null;
        // Saves "-1,NoWallpaper", which applyPath later reads back as None.
        save(TextUtils2.stringOrNull(Integer.valueOf(WallpaperType.None.value)) + ",NoWallpaper");
    }

    public final void applyDefault() {
        // The saved Default entry makes later loads use the default resource drawable, while this
        // call sets a plain color drawable for now.
        save(TextUtils2.stringOrNull(Integer.valueOf(WallpaperType.Default.value)) + ",R.drawable.default_wallpaper");
        this.drawable = new ColorDrawable(SyncService.getResources().getColor(com.lorvalix.R.color.syncapp_default_wallpaper_color));
    }

    public void showDialog(ActionBarActivityBase actionBarActivityBase, WallpaperPickerListener wallpaperPickerListener) {
        new WallpaperPickerDialog(actionBarActivityBase, wallpaperPickerListener).show();
    }

    public void apply(WallpaperType wallpaperType, String str) {
        // Dispatches on the enum ordinal, so None, SolidColor, Image and Default must stay
        // declared in that order, 0 to 3.
        int ordinal = wallpaperType.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    if (ordinal == 3) {
                        applyDefault();
                    }
                } else {
                    // For Image, str is a source file path; if that file does not exist, nothing
                    // changes.
                    File file = new File(str);
                    if (file.exists()) {
                        Bitmap decodeSampled = decodeSampled(file.getAbsolutePath());
                        // The decoded image is saved as a new JPEG under a random name in the
                        // Wallpaper media folder, and the preference points to that copy, not to
                        // the source.
                        File saveToFolder = SyncService.INSTANCE.attachmentCache.mediaDirFile(Uri.fromFile(new File(AndroidUtils.generateRandomId() + ".jpg")), "Wallpaper");
                        // The preference and the drawable change only when the copy is written
                        // successfully.
                        if (AndroidUtils.saveBitmap(decodeSampled, saveToFolder, null)) {
                            save(TextUtils2.stringOrNull(Integer.valueOf(WallpaperType.Image.value)) + "," + saveToFolder.getAbsolutePath());
                            this.drawable = new BitmapDrawable(decodeSampled);
                        }
                    }
                }
            } else {
                // str must be a color string that Color.parseColor accepts, such as a palette
                // entry; it is saved before it is parsed.
                save(TextUtils2.stringOrNull(Integer.valueOf(WallpaperType.SolidColor.value)) + "," + str);
                this.drawable = new ColorDrawable(Color.parseColor(str));
            }
        } else {
            reset();
        }
    }

    public final void save(String str) {
        ActivityLauncher.getPrefStore().putString2("PrefWallpaper", str);
    }

    public void display(ImageView imageView) {
        if (this.drawable == null) {
            // With no wallpaper set, this rereads the preference on every call. For a cached-file
            // path the asynchronous load may not have finished yet, so the view can get a null
            // drawable this time.
            applyPath(this.path);
        }
        Drawable drawable3 = this.drawable;
        // Bitmaps are shown with a center-crop matrix computed from their size; other drawables,
        // such as colors, are set directly.
        if (drawable3 instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable3).getBitmap();
            imageView.setImageBitmap(bitmap);
            imageView.setImageMatrix(AndroidUtils.getCenterCropMatrix(bitmap));
            return;
        }
        imageView.setImageDrawable(drawable3);
    }

    // Large and extra-large screens use the landscape wallpaper
    public final int getDefaultResId() {
        // Masking with 15 keeps only the screen-size bits of screenLayout.
        return ((SyncService.getResources().getConfiguration().screenLayout & 15) >= 3 ? 1 : 0) != 0 ? com.lorvalix.R.drawable.default_wallpaper_land : com.lorvalix.R.drawable.default_wallpaper;
    }

    /**
     * Shows the given file, or the default resource wallpaper when file is null, without touching
     * the stored drawable or the preference.
     */
    public void displayFile(ImageView imageView, File file) {
        final ImageView imageView2 = imageView;
        if (file != null) {
            RequestBuilder bitmap = ImageLoader.loadBitmap(SyncService.INSTANCE.context, file);
            // The file is loaded asynchronously at screen size and center-cropped when it arrives.
            bitmap.into(new SimpleTarget(AndroidUtils.getScreenWidth(), AndroidUtils.getScreenHeight()) {
                @Override
                public void onResourceReady(Object obj, Transition transition) {
                    Bitmap bitmap = (Bitmap) obj;
                    imageView2.setImageBitmap(bitmap);
                    imageView2.setImageMatrix(AndroidUtils.getCenterCropMatrix(bitmap));
                }
            });
            return;
        }
        Drawable drawable2 = SyncService.getResources().getDrawable(getDefaultResId());
        if (drawable2 instanceof BitmapDrawable) {
            Bitmap bitmap2 = ((BitmapDrawable) drawable2).getBitmap();
            imageView.setImageBitmap(bitmap2);
            imageView.setImageMatrix(AndroidUtils.getCenterCropMatrix(bitmap2));
            return;
        }
        imageView.setImageDrawable(drawable2);
    }

    public Bitmap decodeSampled(String str) {
        int screenWidth = AndroidUtils.getScreenWidth();
        int screenHeight = AndroidUtils.getScreenHeight();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(str, options);
        int i = options.outHeight;
        int i2 = options.outWidth;
        // An image no larger than the screen in both directions is decoded at full size.
        int i3 = 1;
        // Largest power-of-two sample size that keeps the image at least screen-sized
        if (i > screenHeight || i2 > screenWidth) {
            // Example: a 4320x7680 image on a 1080x1920 screen gives halves of 2160 and 3840. The
            // loop doubles 1 to 2, since 3840 and 2160 both fit, then to 4, since 1920 and 1080
            // still fit, and stops at 960. The bitmap is therefore decoded at 1080x1920.
            int i4 = i / 2;
            int i5 = i2 / 2;
            while (i4 / i3 >= screenHeight && i5 / i3 >= screenWidth) {
                i3 *= 2;
            }
        }
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = i3;
        return BitmapFactory.decodeFile(str, options2);
    }
}
