/*
 * Listens to grid scrolling. Every scroll writes the label of the first visible item into the
 * grid's emptyText. The scroll is passed on to the section decoration only after the summed dy
 * reaches about 8dp.
 */
package app.selector.media.adapter;

import android.support.v7.widget.RecyclerView;

import app.ui.AndroidUtils;

import com.lorvalix.view.selector.media.grid.SelectorMediaGrid;

public class MediaScrollListener extends RecyclerView.OnScrollListener
{
	public final SelectorMediaGrid grid;
	public int threshold = AndroidUtils.dpToPx(8);
	public int scrollDistance;     //scrolled distance since the last forwarded scroll

	public MediaScrollListener(SelectorMediaGrid bridge)
	{
		super();
		grid = bridge;
	}

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState)
	{
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy)
	{
		int topRow = grid.layoutManager.findFirstVisibleItemPosition();
		grid.emptyText.setText( grid.album.getItem(topRow).toString() );
		scrollDistance += dy;

		// With a threshold of 8px, scrolls of 3, 3 and 3 pass on nothing, nothing, then one call
		// at 9; only that last call's dx and dy are passed on.
		if( Math.abs(scrollDistance) < threshold)
			return;

		scrollDistance = 0;
		grid.sectionDecoration.onScrolled(recyclerView, dx, dy);
	}
}
