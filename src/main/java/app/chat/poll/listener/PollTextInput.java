/*
 * Handles a poll with a single free-entry answer, always read from index 0. attachLines shows an
 * input icon tinted by the vote state, followed by either the current answer or an "enter value"
 * prompt in the vote colour. showDialog starts SelectorText for free text under request 1011 or
 * for a number under request 1010, passing the poll id and, for numbers, optional bounds. The
 * entered value returns to the hosting activity's onActivityResult under those request codes.
 */
package app.chat.poll.listener;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import app.ui.util.ActivityLauncher;
import app.sync2.SyncService;
import app.contact.activity.ActionBarActivityBase;
import app.poll.presenter.PollPresenter;
import app.ui.AndroidUtils;
import app.form.field.FieldValue;
import app.form.field.LongValue;
import app.form.field.StringValue;
import app.form.logic.Template;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;

import com.lorvalix.R;
import com.lorvalix.view.selector.text.SelectorText;

public class PollTextInput extends PollImageView
{
    /**
     * All four entries share the input icon; only the tint changes with the vote state passed to
     * showIcon.
     */
    public static final AndroidUtils.TintedIcon[] choiceActions =
            {
                    new AndroidUtils.TintedIcon(R.drawable.ic_input, R.color.syncapp_action_2),
                    new AndroidUtils.TintedIcon(R.drawable.ic_input, R.color.syncapp_action_3),
                    new AndroidUtils.TintedIcon(R.drawable.ic_input, R.color.syncapp_action_3),
                    new AndroidUtils.TintedIcon(R.drawable.ic_input, R.color.syncapp_action_1)
            };

    public PollTextInput(PollMarker host, int index)
    {
        super(host, index);
    
        // Shows the progress bar, tags the text view with the row's root view and underlines the
        // value text.
        this.progressBar.setVisibility(View.VISIBLE);
        this.textView.setTag(this.rootView);
        this.textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        AndroidUtils.setPaddingStart(this.progressBar, 0);
    }
    
    @Override
    public void showDialog()
    {
        PollState pollInfo = (PollState) getPollModel();
        byte type = pollInfo.getPollType();
        FieldValue value = pollInfo.getAnswerAt(0);
        
        // The bundle holds the encoded poll id and, for numeric polls, up to two bounds; it is
        // merged into the intent with putExtras.
        Bundle args = new Bundle(4);
        ActivityLauncher.putEncodedUser(args, "PollId", pollInfo.getCreatorId());
        
        // Type 78 takes free text, every other type a number
        if (type == 78)
        {
            // Answers to type 78 polls are cast to StringValue, so a different value type here
            // would throw ClassCastException.
            String text = (value == null) ? null : ((StringValue) value).value;
            ActionBarActivityBase activity = ((PollPresenter) this.presenter).getContext();
            Resources resources = activity.getResources();
            Intent intent = new Intent(activity, SelectorText.class);
            
            intent.putExtra("Title", resources.getString(R.string.str_enter_value));
            intent.putExtra("Text", text);
            intent.putExtra("Hint", resources.getString(R.string.str_enter_value));
            intent.putExtra("InputType", "EmojiText");
            // 1000 characters for text; numbers get 18, because every 18-digit value fits in a
            // long, whose maximum has 19 digits.
            intent.putExtra("MaxChars", 1000);
            intent.putExtras(args);
            activity.startActivityForResult(intent, 1011);
        }
        else
        {
            Template dataForm = (Template) pollInfo.getRecord();
            // Both bounds come from template keys 94 and 84 and may be absent; a missing bound
            // leaves its extra unset instead of storing a default.
            Integer min = dataForm.lookupInt((byte) 94);
            Integer max = dataForm.lookupInt((byte) 84);
            
            if (min != null) args.putInt("PollMinValue", min);
            if (max != null) args.putInt("PollMaxValue", max);
            
            // Numeric answers are cast to LongValue, and the stored number seeds the editor as its
            // decimal string.
            Long number = (value != null) ? ((LongValue) value).value : null;
            ActionBarActivityBase activity = ((PollPresenter) this.presenter).getContext();
            Resources resources = activity.getResources();
            Intent intent = new Intent(activity, SelectorText.class);
            
            intent.putExtra("Title", resources.getString(R.string.str_enter_value));
            intent.putExtra("Text", (number != null) ? String.valueOf(number) : null);
            intent.putExtra("Hint", resources.getString(R.string.str_enter_value));
            intent.putExtra("InputType", "Number");
            intent.putExtra("MaxChars", 18);
            intent.putExtras(args);
            activity.startActivityForResult(intent, 1010);
        }
    }
    
    @Override
    public void attachLines()
    {
        PollStateView pollInfo = getPollModel();
        // The vote state of option 0 both picks the icon tint and, below, the text colour.
        int state = PollItemView.getVoteState(pollInfo, 0);
        showIcon(PollTextInput.choiceActions, state);
        updateVotes(false);

        FieldValue value = ((PollState) pollInfo).getAnswerAt(0);
        // With no answer, the "enter value" string is shown as the prompt; otherwise the value's
        // toString text is shown.
        String text = (value == null) ? SyncService.getResources().getString(R.string.str_enter_value) : value.toString();
        TextView target = this.textView;
        // Resolves the vote-colour resource id for this state into an actual colour value for the
        // span.
        int color = SyncService.getResources().getColor(PollItemView.voteColors[state]);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        AndroidUtils.applyColorSpan(builder, color, false);
        target.setText(builder);
    }
    
}
