/*
 * Keeps the page indicator in step with the pager: when a page is selected, every indicator child
 * is enabled and then the child at the selected position is disabled.
 */
package app.cart.view;

import android.support.v4.view.ViewPager;

public class CatalogPageListener extends ViewPager.SimpleOnPageChangeListener
{
  public final CatalogPagerController presenter;

  public CatalogPageListener(CatalogPagerController presenter)
  {
    this.presenter = presenter;
  }

  @Override
  public void onPageSelected(int position)
  {
    for (int i = 0; i < presenter.pageIndicator.getChildCount(); ++i)
    {
      presenter.pageIndicator.getChildAt(i).setEnabled(true);
    }

    presenter.pageIndicator.getChildAt(position).setEnabled(false);
  }
}
