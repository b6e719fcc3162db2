/*
 * Hosts a catalog list whose view and RecyclerView come from the CatalogAdapter held in presenter,
 * which must be set before the view is created. The view is built and decorated only on a fresh
 * start, when no saved state is present. The decoration adds a bottom margin of a double button
 * size under the last row of a grid, or under the last item of any other layout, so the final
 * items can scroll clear of the bottom edge.
 */
package app.cart.view;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.sync2.SyncService;

import com.lorvalix.R;

public class CatalogFragment extends Fragment
{
	public CatalogAdapter presenter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = null;

		if (savedInstanceState == null)
		{
			// The adapter is asked for a view using the opposite of its global flag.
			view = presenter.createView(!presenter.global);
		}

		return view;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		if (savedInstanceState == null)
		{
			presenter.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
			{
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
				{
					super.getItemOffsets(outRect, view, parent, state);

					// The margin is read from resources on each offset call.
					int bottomMargin = (int) SyncService.getResources().getDimension(R.dimen.default_double_button_size);

					if (parent.getLayoutManager() instanceof GridLayoutManager)
					{
						GridLayoutManager rowsLayoutManager = (GridLayoutManager) parent.getLayoutManager();

						int last = parent.getChildAdapterPosition(view);

						int columnCount = rowsLayoutManager.getSpanCount();

						// With 7 items in 3 columns this gives ceil(7/3) = 3 rows, so only items
						// whose span group index is 2 (positions 6 and beyond) get the margin.
						int rowCount = (int) Math.ceil(((double)rowsLayoutManager.getItemCount())/columnCount);

						// extra bottom space for items in the last row
						if ((rowCount - 1) == rowsLayoutManager.getSpanSizeLookup().getSpanGroupIndex(last, columnCount))
						{
							outRect.bottom = bottomMargin;
						}
					}
					else if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1)
					{
						// Without a grid, only the adapter's final position gets the margin.
						outRect.bottom = bottomMargin;
					}
				}
			});
		}
	}
}
