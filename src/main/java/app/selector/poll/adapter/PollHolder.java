package app.selector.poll.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import contact.ProtocolConstants;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.chat.menu.SessionCache;
import app.chat.item.AttachmentProgress;
import app.chat.poll.PollMessageView;

import com.lorvalix.R;

public class PollHolder extends SelectableViewHolder implements PollMessageView.PollMessageCallback, AttachmentProgress.ProgressCallback
{
	public AttachmentProgress pollView;
	public PollMessageView  pollPresenter;
	public RadioButton radioButton;
	public CheckBox checkBox;

	public PollHolder(View itemView, SelectableAdapter adapter)
	{
		super(itemView, adapter);
		FrameLayout pollWrapper = (FrameLayout) itemView.findViewById(R.id.pollWrapper);
		radioButton      = (RadioButton) itemView.findViewById(R.id.radioButtonSelection);
		checkBox         = (CheckBox) itemView.findViewById(R.id.checkbox);

		// Each holder owns its own PollMessageView, built with the host activity and the session
		// cache. The holder becomes its listener, and the view's root is put inside the wrapper
		// frame.
		pollPresenter = new PollMessageView(adapter.hostActivity, ProtocolConstants.SYSTEM_ID, SessionCache.getInstance(), true, false, false, true);
		pollPresenter.listener = this;

		pollWrapper.addView(pollPresenter.rootView);
	}

	@Override
	public void onViewClick(View clickArea)
	{
		// A new AttachmentProgress wraps the clicked area on each call, replacing any earlier one
		// that onResult would have used.
		pollView = new AttachmentProgress(clickArea);

		if(pollView.clickArea != null)
		{
			// An empty click listener makes the area clickable, so taps on it are consumed there.
			pollView.clickArea.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					//consumes the click
				}
			});
		}
	}

	@Override
	public void onResult(boolean success)
	{
		// Before any onViewClick there is no pollView, and results are ignored.
		if(pollView != null)
			pollView.setVisibility( success? View.VISIBLE : View.GONE );
	}

	@Override
	public void onVisibilityChanged(View humanFigure, boolean visible)
	{}

	@Override
	public boolean isEnabled()
	{
		// Always reports itself as enabled.
		return true;
	}

	@Override
	public void onUpdate()
	{}
}
