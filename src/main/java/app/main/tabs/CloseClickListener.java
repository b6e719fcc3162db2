/*
 * Click listener that finishes the DeepLinkActivity given to its constructor, whichever view was
 * clicked.
 */
package app.main.tabs;

import android.view.View;

import com.lorvalix.view.main.DeepLinkActivity;

public class CloseClickListener implements View.OnClickListener
{
  public final DeepLinkActivity activity;

  public CloseClickListener(DeepLinkActivity activity)
  {
    this.activity=activity;
  }

  @Override public void onClick(View v)
  {
    activity.finish();
  }

}
