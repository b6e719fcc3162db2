/*
 * Acts on the outcome of a preview request for a DeepLinkActivity. On success it replaces the
 * activity's container contents with a PollMessageView bound to the held poll state and hides its
 * progress and size widgets. It then wraps the view in a ScrollView and schedules a
 * PreviewCaptureTask to snapshot it. On failure it shows a service-not-reachable message.
 */
package app.main.tabs;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import app.chat.menu.SessionCache;
import app.chat.poll.PollMessageView;
import app.poll.vote.PollState;
import app.token.Token;
import app.ui.AndroidUtils;

import contact.ProtocolConstants;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.CircularProgressBar;
import com.lorvalix.view.main.DeepLinkActivity;

public class DeepLinkPreviewCallback implements DeepLinkActivity.Listener
{
  public final DeepLinkActivity activity;
  public final Token syncId;
  public final PollState message;

  public DeepLinkPreviewCallback(DeepLinkActivity activity, Token syncId, PollState message)
  {
    this.activity=activity;
    this.syncId=syncId;
    this.message=message;
  }

  @Override public void onPreviewResult(final boolean success)
  {
    // All view work runs in a Runnable posted to AndroidUtils.mainHandler, which is why success is
    // final: the anonymous class reads it.
    AndroidUtils.mainHandler.post(new Runnable()
    {
      @Override public void run()
      {
        if(success) {
          activity.container.removeAllViews();
          PollMessageView messageView=new PollMessageView(activity, ProtocolConstants.SYSTEM_ID, SessionCache.getInstance(), false, false, true, false);
          messageView.bind(0L, message, null);
          messageView.bindContent((byte) 0, null, 0L);
          View itemView=messageView.rootView;
          TextView sizeView=(TextView) itemView.findViewById(R.id.itemAttachSize);
          CircularProgressBar progressBar=(CircularProgressBar) itemView.findViewById(R.id.itemProgressBar);
          View progressClickable=itemView.findViewById(R.id.itemProgressBarClickable);
          // When the layout has no separate clickable overlay, the progress bar stands in for it,
          // so the three hides below cover either layout.
          if(progressClickable == null) progressClickable=progressBar;
          if(progressBar != null) progressBar.setVisibility(View.GONE);
          if(sizeView != null) sizeView.setVisibility(View.GONE);
          if(progressClickable != null) progressClickable.setVisibility(View.GONE);
          ScrollView scrollView=new ScrollView(activity);
          scrollView.addView(messageView.rootView);
          activity.container.addView(scrollView);
          // INVISIBLE rather than GONE keeps the container in layout, so the message gets a
          // measured size the capture task can read while staying out of sight.
          activity.container.setVisibility(View.INVISIBLE);
          activity.container.requestLayout();
          // capture the preview once it has been laid out
          AndroidUtils.mainHandler.postDelayed(new PreviewCaptureTask(activity, scrollView, syncId, message), 900L);
        }
        else DeepLinkActivity.accessShowMessage(activity, activity.getResources().getString(R.string.str_service_not_reachable_please_try_later));
      }
    });
  }

}
