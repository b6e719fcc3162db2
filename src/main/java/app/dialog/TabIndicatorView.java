/*
 * Linear layout of tabs that paints an underline indicator under the selected tab and slides it
 * toward the next tab while the pager scrolls. setScroll stores the page position and fractional
 * offset and then invalidates. onDraw reads those values together with the hook, which it casts to
 * MainFabController to get the indicator color and the resources for the line height. Once the
 * layout has children, onDraw needs a hook set through setHook.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import app.main.tabs.MainFabController;
import app.ui.AndroidUtils;
import com.lorvalix.R;
import com.lorvalix.view.base.comps.SlidingTabLayout;

@SuppressLint("ViewConstructor")
public class TabIndicatorView extends LinearLayout {
   public final Paint paint;
   public SlidingTabLayout.TabHook hook;
   public int selectedPosition;
   public float positionOffset;

   public TabIndicatorView(Context context) {
      super(context, null);
      // A LinearLayout skips onDraw by default, so drawing must be turned on for the indicator to
      // appear.
      this.setWillNotDraw(false);
      this.paint = new Paint();
   }

   public void setScroll(int position, float positionOffset) {
      this.selectedPosition = position;
      this.positionOffset = positionOffset;
      this.invalidate();
   }

   @Override
   public void onDraw(Canvas canvas) {
      int height = this.getHeight();
      int childCount = this.getChildCount();
      if (childCount > 0) {
         View currentTab = this.getChildAt(this.selectedPosition);
         int left = currentTab.getLeft();
         int right = currentTab.getRight();
         int color = ((MainFabController) this.hook).indicatorColor;
         // The indicator moves only while the offset is positive and a next tab exists; on the
         // last tab it stays under that tab.
         if (this.positionOffset > 0.0F && this.selectedPosition < this.getChildCount() - 1) {
            View nextTab = this.getChildAt(this.selectedPosition + 1);
            int nextColor = ((MainFabController) this.hook).indicatorColor;
            if (color != nextColor) {
               color = AndroidUtils.blendColors(nextColor, color, this.positionOffset);
            }

            // The edges are interpolated linearly between the two tabs. For example, with offset
            // 0.25, the current tab at 0..100 and the next at 100..220, left becomes 25 and right
            // becomes 130.
            left = (int)(this.positionOffset * (float)nextTab.getLeft() + (1.0F - this.positionOffset) * (float)left);
            right = (int)(this.positionOffset * (float)nextTab.getRight() + (1.0F - this.positionOffset) * (float)right);
         }

         this.paint.setColor(color);
         // The bar is as thick as the default_min_gap dimension and sits flush with the bottom
         // edge across the interpolated span.
         canvas.drawRect((float)left, (float)(height - (int) ((MainFabController) this.hook).resources.getDimension(R.dimen.default_min_gap)), (float)right, (float)height, this.paint);
      }
   }

   public void setHook(SlidingTabLayout.TabHook hook) {
      this.hook = hook;
      this.invalidate();
   }
}
