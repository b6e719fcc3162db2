/*
 * Sets up the main screen's floating action button and acts on its taps according to the current
 * tab. The constructor finds the button, tints a chat icon and registers itself as the click
 * listener. setVisible either hides the button and drops its CoordinatorLayout behavior, or
 * attaches a new ScrollAwareFABBehavior and reshows it. onClick asks activity.tabController for
 * the tab type at the current position and dispatches on its ordinal.
 */
package app.main.tabs;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.util.SortedStringSet;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.ScrollAwareFABBehavior;
import com.lorvalix.view.main.MainActivity;

public class FabController implements View.OnClickListener
{
  public FloatingActionButton fab;
  public MainActivity activity;

  public FabController(MainActivity activity)
  {
    this.activity=activity;
    fab=(FloatingActionButton) activity.findViewById(R.id.fab);
    Resources res=activity.getResources();
    Drawable icon=res.getDrawable(R.drawable.ic_chat_fill);
    int bgid=R.color.bkg_primary;
    Drawable tintedIcon=ActivityLauncher.tintDrawable(icon, bgid, activity);
    fab.setImageDrawable(tintedIcon);
    fab.setOnClickListener(this);
  }

  public void setVisible(boolean visible)
  {
    if(!visible) {
      fab.hide();
      ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).setBehavior(null);
    }

    else {
      ((CoordinatorLayout.LayoutParams) fab.getLayoutParams())
          .setBehavior(new ScrollAwareFABBehavior(fab.getContext(), null));
      reshow();
    }
  }

  /**
   * Elapsed-realtime milliseconds of the last click accepted for ordinal 1. A click at 5000
   * followed by one at 5600 is dropped, because 600 < 1000.
   */
  public long lastClickTime;

  @Override public void onClick(View v)
  {
    MainPagerAdapter adapter=activity.tabController;
    MainPagerAdapter.TabType type=adapter.tabTypeAt(adapter.getCurrentPosition());
    if(type == null)
      return;
    // Cases follow TabType declaration order, so reordering the enum changes which tab gets which
    // action; other ordinals do nothing.
    switch(type.ordinal()) {
      case 1:
        if(SystemClock.elapsedRealtime() - lastClickTime < 1000) {
          return;
        }

        lastClickTime = SystemClock.elapsedRealtime();
        if (AndroidUtils.isNetworkAvailable()){
          ActivityLauncher.executeForId(activity.getActivityId());
        } else {
          ActivityLauncher.findPoll(activity);
        }

        break;
      case 2:
        Token channelId=ActivityLauncher.getPrefStore().getActiveEnterprise();
        // With an active enterprise token the task runs for it; otherwise a contact selector opens
        // instead.
        if(channelId != null)
          ActivityLauncher.runTaskWithOptions(activity.getActivityId(), channelId,
              101, new SortedStringSet(), true, null, null);
        else {
          String title=activity.getString(R.string.str_select_contacts);
          ActivityLauncher.openContactSelector(activity, title, "", null, true, false);
        }
        break;
    }
  }

  public void reshow()
  {
    fab.hide();
    fab.show();
  }
}
