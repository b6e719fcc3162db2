/*
 * Throttled click handler for tab views. It finds the clicked view's index among the tab strip's
 * children and moves the pager to that page. A view not found in the strip causes no change.
 */
package app.dialog;

import android.view.View;

import app.contact.activity.ThrottledClickListener;
import com.lorvalix.view.base.comps.SlidingTabLayout;

public class TabClickListener extends ThrottledClickListener {
   public final SlidingTabLayout tabLayout;

   public TabClickListener(SlidingTabLayout tabLayout) {
      this.tabLayout = tabLayout;
   }

   @Override
   public void onClicked(View v) {
      for (int i = 0; i < this.tabLayout.tabStrip.getChildCount(); ++i) {
         if (v == this.tabLayout.tabStrip.getChildAt(i)) {
            this.tabLayout.pager.setCurrentItem(i);
            return;
         }
      }

   }
}
