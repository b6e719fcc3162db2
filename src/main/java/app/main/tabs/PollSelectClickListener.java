/*
 * Returns the chosen poll to the caller. On click it puts the poll token into the activity's own
 * launch Intent under "PollId", sets that Intent as a RESULT_OK result only when the activity has
 * no parent, and finishes it.
 */
package app.main.tabs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.view.main.DeepLinkActivity;

public class PollSelectClickListener implements View.OnClickListener
{
  public final DeepLinkActivity activity;
  public final Token syncId;

  public PollSelectClickListener(DeepLinkActivity activity, Token syncId)
  {
    this.activity=activity;
    this.syncId=syncId;
  }

  @Override public void onClick(View v)
  {
    Intent intent=activity.getIntent();
    ActivityLauncher.putEncodedUserExtra(intent, "PollId", syncId);
    if(activity.getParent()==null) activity.setResult(Activity.RESULT_OK, intent);
    activity.finish();
  }

}
