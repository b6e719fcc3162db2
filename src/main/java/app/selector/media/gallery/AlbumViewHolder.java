/*
 * Holds one album tile in the gallery grid and opens SelectorMediaGrid for that album when its
 * click shade is tapped. The click handler first asks the album to load its thumbnails. It then
 * starts the grid for a result, passing the gallery's title and request code plus the album id and
 * its image-or-video kind as extras. The same request code is used for startActivityForResult, so
 * the gallery's result handling sees it.
 */
package app.selector.media.gallery;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.gallery.album.Album;

import com.lorvalix.R;
import com.lorvalix.view.base.ImageViewSquare;
import com.lorvalix.view.selector.media.gallery.SelectorMediaGallery;
import com.lorvalix.view.selector.media.grid.SelectorMediaGrid;

public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final SelectorMediaGallery gallery;
    public final ImageViewSquare thumbnail;
    public final TextView title;
    public final TextView subtitle;
    public Album album;

    public AlbumViewHolder(SelectorMediaGallery gallery,  View itemView) {
        super(itemView);
        this.gallery = gallery;
        thumbnail = (ImageViewSquare) itemView.findViewById(R.id.photo);
        title = (TextView)itemView.findViewById(R.id.title);
        subtitle = (TextView)itemView.findViewById(R.id.subtitle);
        subtitle.setVisibility(View.VISIBLE);
        // The thumbnail gets horizontal padding only, and the tile gets a default border
        // background.
        int padding = (int) SyncService.getResources().getDimension(R.dimen.default_min_gap);
        thumbnail.setPadding(padding, 0, padding, 0);
        itemView.setBackgroundDrawable(itemView.getResources().getDrawable(R.drawable.border_default));
        View clickShade = itemView.findViewById(R.id.clickShade);
        clickShade.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        // The tapped view is disabled before anything else, so quick repeated taps do not launch
        // the grid more than once.
        v.setEnabled(false);
        AndroidUtils.disableViewTemporarily(v);

        // Open the album in the media grid
        album.loadThumbnails(gallery);
        String title = gallery.title;
        int requestCode = gallery.requestCode;
        long bucketId = album.id;
        boolean isImageAlbum = album.imageAlbum;
        Intent i = new Intent(gallery, SelectorMediaGrid.class);
        i.putExtra("Title", title);
        i.putExtra("RequestCode", requestCode);
        i.putExtra("albumId", bucketId);
        i.putExtra("isImageAlbum", isImageAlbum);

        gallery.startActivityForResult(i, requestCode);
    }
}
