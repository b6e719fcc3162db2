/*
 * Shows a list of image files as square thumbnails in a RecyclerView. Each item is a bare
 * ImageView sized to the default button dimension and cropped to fill its square. The image loader
 * draws the file into it on bind. ThumbSpacingDecoration adds a fixed gap to the right of every
 * item.
 */
package c.h.f.b.q0.thumbs;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.image.loader.ImageLoader;

import com.lorvalix.R;

import java.io.File;
import java.util.ArrayList;

public class ThumbnailAdapter extends RecyclerView.Adapter {
    public ArrayList<File> files;

    public ThumbnailAdapter(ArrayList<File> files) {
        this.files = files;
    }

    @Override
    public int getItemCount() {
        // A null file list is shown as an empty list instead of failing.
        return files != null ? files.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ThumbViewHolder viewHolder = (ThumbViewHolder) holder;
        ImageLoader.loadDrawable(viewHolder.thumb.getContext(),
                new File(files.get(position).getAbsolutePath())).into(viewHolder.thumb);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // getDimension returns pixels as a float, and the cast truncates it; the same value is
        // used for width and height.
        int thumbDimen = (int) context.getResources().getDimension(R.dimen.default_button_size);
        ImageView thumb = new ImageView(context);
        thumb.setLayoutParams(new RecyclerView.LayoutParams(thumbDimen, thumbDimen));
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ThumbViewHolder(thumb);
    }

    public static class ThumbSpacingDecoration extends RecyclerView.ItemDecoration {
        public final int rightMargin;

        public ThumbSpacingDecoration(int rightMargin) {
            this.rightMargin = rightMargin;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the right offset is set, so items are separated horizontally while the other
            // sides keep whatever values outRect already holds.
            outRect.right = rightMargin;
        }
    }

    public class ThumbViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumb;

        public ThumbViewHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder makes the item view itself an ImageView.
            thumb = (ImageView) itemView;
        }
    }
}
