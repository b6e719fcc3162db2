/*
 * Adds an icon image and an action image container to the basic poll row, using the poll-line
 * layout. By the time the constructor runs, the superclass has already inflated and attached the
 * row. The constructor finds these views, tags them with this row and pads the icon. It then
 * reports both views to the presenter as shown. For polls of type 'L' the option text gets no
 * automatic link detection. showIcon lets subclasses swap the icon for a given state.
 */
package app.chat.poll.listener;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import app.contact.activity.ActionBarActivityBase;
import app.poll.presenter.PollPresenter;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

public abstract class PollImageView extends PollItemView {

    public final ImageView pollImage;
    public final View actionContainer;
    public final ImageView actionImage;

    public PollImageView(PollMarker presenter, int voteIndex) {
        // The layout passed up here is inflated by PollItemView, so rootView is already set when
        // the views below are looked up.
        super(presenter, voteIndex, R.layout.chat_list_item_poll_line);
        pollImage = rootView.findViewById(R.id.pollImage);
        // The tag lets click handling get from the view back to this row.
        pollImage.setTag(this);
        Resources resources = SyncService.getResources();
        ActivityLauncher.applyHorizontalPadding(pollImage,
                (int) resources.getDimension(R.dimen.default_half_gap));

        actionContainer = rootView.findViewById(R.id.pollActionImageContainer);
        actionContainer.setTag(this);
        actionImage = rootView.findViewById(R.id.pollActionImage);

        PollPresenter mainUi = (PollPresenter) presenter;
        PollStateView poll = getPollModel();
        // A mask of 0 switches off auto-linking for this text view on 'L' polls only.
        if (((PollState) poll).getPollType() == 'L') {
            textView.setAutoLinkMask(0);
        }

        mainUi.notifyViewShown(pollImage, true);
        mainUi.notifyViewShown(actionContainer, true);
    }

    @Override
    public void onClick2(View view) {
        super.onClick2(view);
    }

    /**
     * state must be a valid index into imageResources. The bitmap is produced by the hosting
     * activity's getBitmap2 for that tinted icon.
     */
    public void showIcon(AndroidUtils.TintedIcon[] imageResources, int state) {
        ActionBarActivityBase context = ((PollPresenter)presenter).getContext();
        Bitmap bitmap = context.getBitmap2(imageResources[state]);
        pollImage.setImageBitmap(bitmap);
    }

}
