package app.selector.media.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.sync.model.SyncConstants;
import app.gallery.album.Album;
import app.gallery.album.FileSelection;
import app.ui.AndroidUtils;

import com.lorvalix.R;
import com.lorvalix.view.base.ImageViewSquare;

import java.io.File;

/**
 * Grid cell for one file; the clicks come from the clickShade view, not the root view.
 */
public class MediaItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
{
	public  File                 file;     //the exact file location this cell represents
	public  final ImageViewSquare photo;   //the photo in the middle of the cell
	public  View checkMark;
	public TextView overlayText;
	public MediaGridAdapter adapter;

	public MediaItemHolder(View listItem, MediaGridAdapter bridge)
	{
		super(listItem);
		adapter = bridge;
		photo = (ImageViewSquare) listItem.findViewById(R.id.photo);
		listItem.findViewById(R.id.title).setVisibility(View.GONE); //no title and description for media item
		listItem.findViewById(R.id.subtitle).setVisibility(View.GONE);
		View v = listItem.findViewById(R.id.clickShade); //receives the clicks of the cell
		v.setOnClickListener(this);
		v.setOnLongClickListener(this);
		checkMark = listItem.findViewById(R.id.checkMark);
		overlayText = (TextView) listItem.findViewById(R.id.overlayText);
	}

	/**
	 * Returns false and shows a toast when the file is null, missing or larger than 128 * 128 *
	 * 1152 = 18,874,368 bytes. Image and video albums use the same limit.
	 */
	public final boolean canSelect(File media)
	{
		boolean allow = false;
		if(media != null && media.exists())
		{
			Album current = adapter.selection;
			if(current != null) //adapter's current album selection
			{
				if(current.imageAlbum)
				{
					if( media.length() > (128 * 128 * 1152) )
						AndroidUtils.showToast( R.string.str_cannot_send_large_file);
					else
						allow = true;
				}
				else //check the video album
				{
					if (media.length() > (128 * 128 * 1152))
						AndroidUtils.showToast( R.string.str_cannot_send_large_file);
					else
						allow = true;
				}
			}
		}
		else
			AndroidUtils.showToast( R.string.str_media_file_does_not_exist);
		return allow;
	}

	/**
	 * Updates the selection for this cell's file, or shows a toast when no more items can be selected.
	 */
	public void toggleSelection()
	{
		FileSelection selectedSet = adapter.selectionSet;

		//in the case of a failed selection (too many items), have a toast inform the user
		boolean isExistingSelection = false, canSelect=false;

		int pickMode = adapter.grid.requestCode;

		File photo = file;
		// removeFile returning true means the file was already selected and is now removed, which
		// counts as a successful toggle.
		isExistingSelection = selectedSet.removeFile(photo);
		canSelect = isExistingSelection;

		if(!canSelect)
		{
			// The limit on the number of selected files comes from the pick mode's type code. A
			// file is added only below that limit.
			if(selectedSet.files.size() < (selectedSet.getTypeCode(pickMode)) )
			{
				selectedSet.files.add(photo);
				canSelect = true;
			}
			else
				canSelect = false;
		}

		if(!canSelect) //show the message
		{
			// Pick mode 1005 gets an album-specific limit message; other modes get the ten-item
			// message.
			if(adapter.grid.requestCode == 1005)
			{
				int id = R.string.str_cannot_share_more_than_6_media_items;
				if(!adapter.selection.imageAlbum)
					id = R.string.str_cannot_share_more_than_1_video_item;
				AndroidUtils.showToast( id);
			}
			else
				AndroidUtils.showToast( R.string.str_cannot_share_more_than_10_media_items);
		}
		else
		{
			adapter.grid.refreshSelectionMenu();
			// The whole grid is redrawn so every cell's check mark matches the selection.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View view)
	{
		if(!canSelect(file)) return; //do not allow missing or too large files to be selected here

		FileSelection selectedSet = adapter.selectionSet;

		// A tap with an empty selection selects this one file and confirms at once; once anything
		// is selected, taps toggle instead.
		if(selectedSet.size() == 0)
		{  //if nothing was selected, select this
			selectedSet.files.add(file);
			adapter.grid.confirmSelection();
		}
		else
			toggleSelection();
	}

	@Override //toggle the selection of media whether or not it is currently selected
	public boolean onLongClick(View view)
	{
		if (!canSelect(file)) return false;

		// In error-code pick modes a long press does nothing but is still consumed.
		if( !SyncConstants.isErrorCode(adapter.grid.requestCode) )
			toggleSelection();

		return true;
	}
}
