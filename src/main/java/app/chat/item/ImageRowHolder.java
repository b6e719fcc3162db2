/*
 * Shows an image message and opens it full screen when the row is tapped. bindImage stores the
 * file and the choice of viewer, then loads the file through a Glide request. It uses the
 * thumbnail as placeholder, loads at a fixed size and skips the disk cache. onItemClick depends on
 * both stored fields, so bindImage has to run before a click can open anything. The image opens in
 * a one-image pager or through MediaSectionStore, as that flag chooses.
 */
package app.chat.item;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import app.browser.media.section.MediaSectionStore;
import app.contact.activity.ActionBarActivityBase;
import app.image.loader.ImageLoader;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.lorvalix.R;

import java.io.File;
import java.util.ArrayList;

public class ImageRowHolder implements ChatItemView {
    public final Token message;
    public final View view;
    public final ActionBarActivityBase activity;
    public final String caption;
    //the image file, its last modified time is used as the cache signature
    public File file;
    //to specify if the gallery viewer is used vs the media fragment
    public boolean useGalleryViewer;
    public ImageView imageView;

    public ImageRowHolder(ActionBarActivityBase activity, Token message, String caption) {
        this.view = LayoutInflater.from(activity).inflate(R.layout.chat_list_item_image, null);
        this.activity = activity;
        this.caption = caption;
        this.message = message;
        this.imageView = (ImageView)view.findViewById(R.id.content);
    }

    @Override
    public boolean onItemClick(View v) {
        // Only a click whose id equals the root view's id is handled; taps on other views fall
        // through and return false.
        if(this.view.getId() == v.getId()) {
            if(ActivityLauncher.ensureGranted(activity, 1028)) {
                if (file != null && file.exists()) {
                    if (useGalleryViewer) {

                        // The pager gets a list of just this file, which is also its start item.
                        ArrayList<File> files = new ArrayList<>();
                        files.add(file);

                        ActivityLauncher.launchImagePager(activity, files, this.file, caption, null, null);

                    } else {
                        MediaSectionStore.getInstance().loadAndOpen(activity.getActivityId(), message, file);
                    }
                } else {
                    android.content.res.Resources r = activity.getResources();
                    AndroidUtils.makeCenteredToast(r.getString(R.string.str_media_file_does_not_exist));
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * file must not be null, since its lastModified is read to build the cache key.
     */
    public void bindImage(boolean useGalleryViewer, File file, Bitmap thumb, int width, int height) {
        this.file = file;
        this.useGalleryViewer = useGalleryViewer;

        this.imageView.setVisibility(View.VISIBLE);
        RequestBuilder<Drawable> builder = ImageLoader.loadDrawableFromActivity(this.activity, file);
        // The signature uses the modification time, so a rewritten file at the same path gets a
        // new key and is reloaded. A missing file gives 0. With no disk caching, each bind decodes
        // the file again at width by height.
        builder.apply(new RequestOptions()
                .signature(new ObjectKey(String.valueOf(file.lastModified())))
                .placeholder(new BitmapDrawable(thumb))
                .override(width, height)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.NONE));

        // into starts the load and replaces any earlier request on this ImageView, so a recycled
        // row does not show the old image.
        builder.into(this.imageView);
    }

    @Override
    public void setSelected(boolean selected) {}
}
