/*
 * Binds a list of Album objects to grid items built from the shared icon list-item layout, showing
 * each album's name, item count and cover thumbnail. The list is the one passed in, which
 * GalleryAlbumFragment also appends to, so later insertions appear once the adapter is notified.
 * The gallery and placeholder fields are assigned after construction and must be set before any
 * item is created or bound.
 */
package app.selector.media.gallery;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.image.loader.ImageLoader;
import app.gallery.album.Album;
import app.gallery.album.AlbumLoader;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import com.lorvalix.R;
import com.lorvalix.view.selector.media.gallery.SelectorMediaGallery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumListAdapter extends RecyclerView.Adapter {
    public SelectorMediaGallery gallery;
    public List<Album> albums = new ArrayList<Album>();
    public ColorDrawable placeholder;

    public AlbumListAdapter(List<Album> albums) {
        // Stable ids come from album.id, so two albums with the same id would be treated as one
        // item.
        setHasStableIds(true);
        this.albums = albums;
    }

    @Override
    public int getItemCount() {
        return albums == null ? 0 : albums.size();
    }

    @Override
    public long getItemId(int position) {
        return albums.get(position).id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.base_list_item_icon, parent, false);
        AlbumViewHolder holder = new AlbumViewHolder(gallery, view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AlbumViewHolder viewHolder = (AlbumViewHolder)holder;
        Album album = albums.get(position);
        viewHolder.title.setText(album.name);
        // Albums with an id of zero or below get a different title colour from the others.
        int textColorResId = album.id <= 0 ? R.color.syncapp_text_1 : R.color.color_primary;
        viewHolder.title.setTextColor(gallery.getResources().getColor(textColorResId));
        viewHolder.subtitle.setText(String.valueOf(album.itemCount));
        File file = album.cover;
        int thumbSize = AlbumLoader.getColumnCount();
        RequestBuilder<Bitmap> thumbnailLoader = ImageLoader.loadBitmapFromActivity(gallery, file)
        .apply(new RequestOptions().override(thumbSize, thumbSize).placeholder(placeholder).dontAnimate().disallowHardwareConfig());
        thumbnailLoader.into(viewHolder.thumbnail);
        // The stored album is the one the holder's click handler opens.
        viewHolder.album = album;
    }
}
