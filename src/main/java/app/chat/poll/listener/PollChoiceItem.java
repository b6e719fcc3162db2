/*
 * Shows one poll option as a row with a vote-state icon and either a text label or an image. The
 * constructor picks the icon set from the poll type and sets the label from the template group's
 * child at this row's index. attachLines refreshes the icon, the vote counts and the option body.
 * For text options it also reads and writes an expansion preference through the presenter.
 * showDialog sends the row's text as the vote through ActivityLauncher.updatePollVote, first
 * checking location when the channel is restricted for this poll.
 */
package app.chat.poll.listener;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.File;
import java.util.UUID;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import app.image.BitmapFrames;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.sync2.SyncService;
import app.image.loader.ImageLoader;
import app.location.LocationManager;
import app.poll.presenter.PollPresenter;
import app.ui.AndroidUtils;
import app.form.logic.Field2;
import app.form.logic.Marker;
import app.form.logic.Template;
import app.poll.vote.PollState;

import com.lorvalix.R;

public class PollChoiceItem extends PollImageView
{
    /**
     * Four tinted icons handed to showIcon together with the option's vote state: the first two
     * are an empty radio button and the last two a filled one, each pair in two tints.
     */
    public static final AndroidUtils.TintedIcon[] radioItems =
            {
                    new AndroidUtils.TintedIcon(R.drawable.ic_radio_button_unchecked, R.color.syncapp_action_2),
                    new AndroidUtils.TintedIcon(R.drawable.ic_radio_button_unchecked, R.color.syncapp_action_3),
                    new AndroidUtils.TintedIcon(R.drawable.ic_radio_button_checked, R.color.syncapp_action_3),
                    new AndroidUtils.TintedIcon(R.drawable.ic_radio_button_checked, R.color.syncapp_action_1)
            };

    /**
     * Same layout as the radio set: two empty check boxes, then two ticked ones.
     */
    public static final AndroidUtils.TintedIcon[] checkItems =
            {
                    new AndroidUtils.TintedIcon(R.drawable.ic_check_box_outline_blank, R.color.syncapp_action_2),
                    new AndroidUtils.TintedIcon(R.drawable.ic_check_box_outline_blank, R.color.syncapp_action_3),
                    new AndroidUtils.TintedIcon(R.drawable.ic_check_box, R.color.syncapp_action_3),
                    new AndroidUtils.TintedIcon(R.drawable.ic_check_box, R.color.syncapp_action_1)
            };

    /**
     * All four entries use the same plus-one icon, so here only the tint tells the vote states
     * apart.
     */
    public static final AndroidUtils.TintedIcon[] exposureItems =
            {
                    new AndroidUtils.TintedIcon(R.drawable.ic_exposure_plus_1, R.color.syncapp_action_2),
                    new AndroidUtils.TintedIcon(R.drawable.ic_exposure_plus_1, R.color.syncapp_action_3),
                    new AndroidUtils.TintedIcon(R.drawable.ic_exposure_plus_1, R.color.syncapp_action_3),
                    new AndroidUtils.TintedIcon(R.drawable.ic_exposure_plus_1, R.color.syncapp_action_1)
            };
    
    /**
     * Set once in the constructor and read by attachLines; it always points at one of the three
     * shared static arrays, so it must not be modified.
     */
    public AndroidUtils.TintedIcon[] choices;
    
    public PollChoiceItem(PollMarker host, int index)
    {
        super(host, index);

        byte pollType = ((PollState) getPollModel()).getPollType();

        // Poll type 74 selects radio icons and 77 check boxes; every other type, including 72,
        // falls through to the plus-one icons.
        this.choices = (pollType == 74) ? PollChoiceItem.radioItems :
                ((pollType == 77) ? PollChoiceItem.checkItems : PollChoiceItem.exposureItems);
        
        // The index must lie within the group's children, or this throws
        // ArrayIndexOutOfBoundsException while the row is being built.
        Field2 field = ((Template) ((PollState) getPollModel()).getRecord()).group.getChildren()[index];

        this.textView.setText(field.getDisplay());
    }
    
    @Override
    public void attachLines()
    {
        int voteState = PollItemView.getVoteState(getPollModel(), this.index);

        showIcon(this.choices, voteState);
        
        byte pollType = ((PollState) getPollModel()).getPollType();
        Marker template = ((PollState) getPollModel()).getRecord();
        int groupCount = ((Template) template).group.countChildren();
        // Full vote counts are shown only when the poll type is not 72 and there is more than one
        // option: a type 74 poll with three options gives true, while any poll with a single
        // option gives false.
        boolean showFullVotes = (pollType != 72) && (groupCount > 1);
        
        updateVotes(showFullVotes);
        
        PollState pollInfo = (PollState) getPollModel();
        Field2 field = ((Template) pollInfo.getRecord()).group.getChildren()[this.index];
        byte fieldType = field.type;
        
        if (fieldType == 32)
        {
            // Text option, clipped to three lines until expanded
            this.actionContainer.setVisibility(View.GONE);
            this.textView.setVisibility(View.VISIBLE);

            CharSequence displayName = field.getDisplay();

            this.textView.setText(displayName);

            // A stored false leaves the text unclipped and keeps false; null or true clips the
            // text to three lines and stores true, so the first draw always records true.
            String expKey = getStorageKey();
            Boolean isExpanded = ((PollPresenter) this.presenter).getBoolPref(expKey);

            if ((isExpanded != null) && !isExpanded.booleanValue())
            {
                ((PollPresenter) this.presenter).setBoolPref(expKey, false);
                this.textView.setMaxLines(Integer.MAX_VALUE);
            }
            else
            {
                this.textView.setMaxLines(3);
                ((PollPresenter) this.presenter).setBoolPref(expKey, true);
            }
        }
        else if (fieldType == 36)
        {
            // Image option
            this.actionContainer.setVisibility(View.VISIBLE);
            this.textView.setVisibility(View.GONE);
            
            // The thumbnail at the same index is the placeholder while the cached file loads, so
            // the vote source must be a BitmapFrames with one thumbnail per option.
            Bitmap bitmap = ((BitmapFrames) pollInfo.getVoteSource()).thumbnails[this.index];
            File bin = ActivityLauncher.getCacheFile(field.asCodeValues(), null);

            RequestBuilder<Drawable> rb =
                ImageLoader.loadDrawable(((PollPresenter) this.presenter).getContext(),
                    bin);

            // Disk caching and the fade are turned off, so the thumbnail is replaced directly by
            // the image decoded from the cache file.
            rb.apply(new RequestOptions()
                .placeholder(new BitmapDrawable(bitmap))
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.NONE));

            rb.into(this.actionImage);
        }
    }
    
    @Override
    public void showDialog()
    {
        Token pollKey = getPollKey();

        // For a restricted channel the vote is dropped only when the location settings check fails
        // and no valid location is known; either one passing lets the vote go ahead.
        if (SyncService.INSTANCE.visibilityFacade.channelVisibility.isRestrictedFor(pollKey))
        {
            if (!LocationManager.checkLocationSettings(((PollPresenter) this.presenter).getContext())
                    && !LocationManager.hasValidLocation())
            {
                return;
            }
        }

        PollState pollInfo = (PollState) getPollModel();
        Token pollTag = pollInfo.getCreatorId();
        // The response is whatever the text view holds; image rows hide that view, but it still
        // carries the label the constructor set.
        String response = this.textView.getText().toString();

        ActivityLauncher.updatePollVote(pollTag, this.index, response);
    }
    
}
