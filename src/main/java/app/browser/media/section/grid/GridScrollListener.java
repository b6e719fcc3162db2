/*
 * Updates the grid's date label while the user scrolls, but only after each stretch of vertical
 * movement that reaches the threshold. The same sampled scroll events are then forwarded to the
 * grid's gridHelper.
 */
package app.browser.media.section.grid;

import android.support.v7.widget.RecyclerView;

import app.browser.media.section.MediaSectionStore;
import app.ui.AndroidUtils;

import com.lorvalix.view.browser.media.grid.BrowserMediaGrid;

public class GridScrollListener extends RecyclerView.OnScrollListener {
	
	public int scrollDistance;
	public int threshold = AndroidUtils.dpToPx(8);
	public final BrowserMediaGrid grid;

	public GridScrollListener(BrowserMediaGrid grid) {
		this.grid = grid;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		scrollDistance += dy;
		// dy adds up with its sign, so scrolling 5 px down and then 5 px up nets 0 and triggers
		// nothing. With a threshold of 8 dp, the label updates after about every 8 dp of net
		// travel, and the total then restarts from 0.
		if (Math.abs(scrollDistance) <  threshold) {
			return;
		}
		scrollDistance = 0;
		
		// Shows the date of the first visible row
		int firstPosition = grid.layoutManager.findFirstVisibleItemPosition();
		String timelineText = MediaSectionStore.getInstance().getRow(firstPosition).toString();
		grid.emptyText.setText(timelineText);
		grid.gridHelper.onScrolled(recyclerView, dx, dy);
	}
	
	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
	}

}
