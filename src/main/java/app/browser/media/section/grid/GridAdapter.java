/*
 * Binds the shared store's row list to a RecyclerView grid, using a text view for header rows and
 * an icon tile for media rows. Every callback reads MediaSectionStore.getInstance().rows directly,
 * so the adapter keeps no copy of its own and must be notified after the store changes. Each media
 * tile gets an image chosen by the item's status byte and a selection mark taken from the grid's
 * selectedPositions set.
 */
package app.browser.media.section.grid;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.browser.media.section.ListEntry;
import app.browser.media.section.MediaRow;
import app.browser.media.section.MediaSectionStore;
import app.chat.store.FileMessage;
import app.gallery.album.AlbumLoader;
import app.image.loader.ImageLoader;
import app.media.SerializableItem;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import com.lorvalix.R;
import com.lorvalix.view.browser.media.grid.BrowserMediaGrid;

import java.io.File;
import java.util.List;

public class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public BrowserMediaGrid grid;
	public ColorDrawable placeholder;

	public GridAdapter(BrowserMediaGrid grid) {
		this.grid = grid; 
		Resources res = grid.getResources();
		this.placeholder = new ColorDrawable(res.getColor(R.color.color_background_tertiary));
		// Ids equal positions (see getItemId), so an id stays with its row only while the rows
		// keep their order.
		setHasStableIds(true);
	}

	@Override
	public int getItemViewType(int position) {
		// 1 means header and 2 means media; onCreateViewHolder branches on these same two values.
		return MediaSectionStore.getInstance().rows.get(position).isHeader() ? 1 : 2;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 1) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_section_text_view, parent, false);
			return new TextHeaderHolder(view);
		} else {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.base_list_item_icon, parent, false);
			return new MediaHolder(view, this);
		}
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The holder casts below rely on the view type that getItemViewType gave for this same
		// position.
		ListEntry entry = MediaSectionStore.getInstance().rows.get(position);
		if (entry.isHeader()) {
			((TextHeaderHolder) holder).label.setText(entry.toString());
		} else {
			MediaHolder mediaHolder = (MediaHolder) holder;
			SerializableItem item = ((MediaRow) entry).item;
			File file = ((FileMessage) item).file;
			byte status = ((FileMessage) item).status;

			// Stored on the holder so a click knows which row and which file it belongs to.
			mediaHolder.position = position;
			mediaHolder.file = file;
			// This one value is passed as both the width and the height to override in every
			// request below.
			int size = AlbumLoader.getColumnCount();

			// 35 and 36 load a preview of the file itself, 35 also shows the play button;
			// 34 and 42 show a fixed icon
			mediaHolder.playWrapper.setVisibility(View.GONE);
			switch (status) {
			case 35: case 36:
				mediaHolder.playWrapper.setVisibility(status == 35 ? View.VISIBLE : View.GONE);
				RequestBuilder<Drawable> drawableRequest = ImageLoader.loadDrawableFromActivity(grid, file);
				// Unlike the two icon cases, the preview request also disallows hardware bitmaps.
				drawableRequest.apply(new RequestOptions().dontAnimate().override(size, size).placeholder(placeholder).disallowHardwareConfig());
				drawableRequest.into(mediaHolder.photo);
				break;
			case 34:
				RequestBuilder<Bitmap> b = ImageLoader.loadBitmapResource(grid, R.drawable.ic_vo_attach_audio);
				b.apply(new RequestOptions().dontAnimate().override(size, size).placeholder(placeholder));
				b.into(mediaHolder.photo);
				break;
			case 42:
				b = ImageLoader.loadBitmapResource(grid, R.drawable.ic_vo_attach_record);
				b.apply(new RequestOptions().dontAnimate().override(size, size).placeholder(placeholder));
				b.into(mediaHolder.photo);
				break;
			}

			// Visibility is set in both branches because a holder may be recycled from a row that
			// was selected.
			if (grid.selectedPositions.contains(position)) {
				mediaHolder.checkMark.setVisibility(View.VISIBLE);
				mediaHolder.overlayText.setVisibility(View.VISIBLE);
			} else {
				mediaHolder.checkMark.setVisibility(View.GONE);
				mediaHolder.overlayText.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public int getItemCount() {
		List<ListEntry> rows = MediaSectionStore.getInstance().rows;
		// Reports zero rows until the store builds its rows for the first time.
		return rows == null ? 0 : rows.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
