/*
 * Shows an album's items in a RecyclerView grid. Header items become text rows and file items
 * become thumbnail cells. Thumbnails are loaded through ImageLoader with Glide request options.
 * Each cell shows a check mark and overlay text when its file is in the shared FileSelection. The
 * item holders change that selection and call notifyDataSetChanged, so every bind reads the
 * current selection to redraw the cells.
 */
package app.selector.media.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.image.loader.ImageLoader;
import app.gallery.album.Album;
import app.gallery.album.AlbumLoader;
import app.gallery.album.FileItem;
import app.gallery.album.FileSelection;
import app.gallery.album.GalleryItem;
import app.ui.AndroidUtils;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import com.lorvalix.R;
import com.lorvalix.view.selector.media.grid.SelectorMediaGrid;

import java.io.File;

public class MediaGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	public  SelectorMediaGrid     grid;
	public  ColorDrawable         placeholder;
	/**
	 * Shared with the grid and with every MediaItemHolder; binding treats a file as selected
	 * exactly when it is in files.
	 */
	public  FileSelection         selectionSet;
	public  final Album           selection; //the current album

	public MediaGridAdapter(SelectorMediaGrid grid, Album selectedAlbum, FileSelection selectedSet)
	{
		this.grid = grid;
		selection = selectedAlbum;
		this.selectionSet = selectedSet;
		// One placeholder drawable, built from the tertiary background colour, is reused by every
		// thumbnail request while its bitmap loads.
		placeholder = new ColorDrawable( grid.getResources().getColor(R.color.color_background_tertiary));
		// Stable ids are the positions themselves, since getItemId returns the position unchanged.
		setHasStableIds(true);
	}

	@Override
	public long getItemId(int position)
	{ return position; }

	@Override
	public int getItemCount()
	{
		return selection.items.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		try
		{
			// Headers get view type 1 and files get type 2; onCreateViewHolder inflates the header
			// row only for 1 and treats any other type as a file cell.
			return selection.items.get(position).isHeader()? 1 : 2;
		}
		catch(NullPointerException e)
		{
			throw e;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup container, int typeIndex)
	{
		View itemLayout;
		RecyclerView.ViewHolder viewHolder;
		if(typeIndex == 1) // section header
		{
			itemLayout = LayoutInflater.from(container.getContext()).inflate(R.layout.media_section_text_view, container, false);
			TextSectionHolder sectionHolder = new TextSectionHolder(itemLayout);
			viewHolder = sectionHolder;
		}
		else
		{
			itemLayout = LayoutInflater.from(container.getContext()).inflate(R.layout.base_list_item_icon, container, false);
			MediaItemHolder itemHolder = new MediaItemHolder(itemLayout, this);
			viewHolder = itemHolder;
		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder cellHolder, int index)
	{
		// The casts below rely on getItemViewType having picked the matching holder type for this
		// same index.
		GalleryItem item = selection.items.get(index);
		File file;

		//set image and text from album file, or section text
		if(item.isHeader())
		{
			TextSectionHolder sectionHolder = (TextSectionHolder) cellHolder;
			sectionHolder.label.setText(item.toString());
			AndroidUtils.setLocaleTextDirection(sectionHolder.label);
		}
		else
		{
			MediaItemHolder itemHolder = (MediaItemHolder) cellHolder;
			file = ((FileItem)item).file;
			// The holder keeps the file so its click handlers know which file to add to or remove
			// from the selection.
			itemHolder.file = file;
			// The column count from AlbumLoader is used as both width and height override, so each
			// thumbnail is decoded as a square of that many pixels.
			int size = AlbumLoader.getColumnCount();
			RequestBuilder<Bitmap> request = ImageLoader.loadBitmapFromActivity(grid, file);
			request.apply( new RequestOptions().override(size, size).placeholder( placeholder) .dontAnimate().disallowHardwareConfig());
			request.into(itemHolder.photo);

			//check if this cell's media is selected
			if(selectionSet.files.contains(file))
			{
				itemHolder.checkMark.setVisibility(View.VISIBLE);
				itemHolder.overlayText.setVisibility(View.VISIBLE);
			}
			else
			{
				itemHolder.checkMark.setVisibility(View.GONE);
				itemHolder.overlayText.setVisibility(View.GONE);
			}
		}
	}
}
