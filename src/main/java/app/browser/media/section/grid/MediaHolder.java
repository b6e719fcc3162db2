/*
 * Holds the views of one media tile and handles taps on it. A tap opens the viewer unless a
 * selection is in progress; in that case it toggles this tile, as a long press does. Selection
 * lives in the grid's selectedPositions set, keyed by row position, and GridAdapter sets position
 * and file on each bind.
 */
package app.browser.media.section.grid;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.browser.media.section.MediaSectionStore;

import com.lorvalix.R;
import com.lorvalix.view.base.ImageViewSquare;
import com.lorvalix.view.browser.media.grid.BrowserMediaGrid;

import java.io.File;
import java.util.Set;

public class MediaHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

	public FrameLayout playWrapper;
	public final View clickShade;
	public final ImageViewSquare photo;
	public GridAdapter adapter;
	public View checkMark;
	public TextView overlayText;
	public int position;
	public File file;

	public MediaHolder(View itemView, GridAdapter adapter) {
		super(itemView);
		this.adapter = adapter;
		photo = (ImageViewSquare) itemView.findViewById(R.id.photo);
		// Title and subtitle from the shared item layout are hidden once here, so the tile shows
		// only the image and its overlays.
		itemView.findViewById(R.id.title).setVisibility(View.GONE);
		itemView.findViewById(R.id.subtitle).setVisibility(View.GONE);
		playWrapper = (FrameLayout) itemView.findViewById(R.id.playButtonWrapper);
		clickShade = itemView.findViewById(R.id.clickShade);
		// Clicks and long clicks are taken from the clickShade view, not from the whole item view.
		clickShade.setOnClickListener(this);
		clickShade.setOnLongClickListener(this);
		checkMark = itemView.findViewById(R.id.checkMark);
		overlayText = (TextView) itemView.findViewById(R.id.overlayText);
	}

	public void toggleSelection() {
		Set<Integer> selectedPositions = adapter.grid.selectedPositions;
		if (selectedPositions.contains(position)) {
			selectedPositions.remove(position);
		} else {
			selectedPositions.add(position);
		}
		adapter.grid.updateToolbar();
		// The whole list is rebound so that every tile's check mark matches the updated set.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		BrowserMediaGrid grid = adapter.grid;
		if (grid.selectedPositions.isEmpty()) {
			MediaSectionStore store = MediaSectionStore.getInstance();
			// openGrid is cleared before loadAndOpen. Passing the tile's file makes startViewer
			// open the pager at that file.
			store.openGrid = false;
			store.loadAndOpen(grid.getActivityId(), grid.chatId, file);
		} else {
			toggleSelection();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		toggleSelection();
		return true;
	}

}
