/*
 * Shows one poll option as a multi-line coloured text built with ColoredTextBuilder: the option
 * label, passed through OverrideMap and tinted by resolveTextColor, then the option's field
 * subtree rendered with its answer and choice. Tapping the row opens the item form for this
 * option. resolveTextColor is static so that PollTextRenderer can colour its labels the same way.
 */
package app.chat.poll.listener;

import app.ui.util.ActivityLauncher;
import app.contact.activity.ActionBarActivityBase;
import app.ui.spans.ColoredTextBuilder;
import app.poll.presenter.PollPresenter;
import app.form.field.FieldList;
import app.form.field.RecordValue;
import app.form.logic.Field2;
import app.form.logic.Marker;
import app.form.logic.Template;
import app.model.ref.OverrideMap;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;

import com.lorvalix.R;

public class PollLineItem extends PollItemView
{
    
    public PollLineItem(PollMarker host, int index)
    {
        super(host, index, R.layout.chat_list_item_poll_mix_line);
    }
    
    @Override
    public void attachLines()
    {
        PollState pollInfo = (PollState) getPollModel();
        int groupCount = ((Template) pollInfo.getRecord()).group.countChildren();
        // Vote counts are shown only when the template has more than one option.
        updateVotes(groupCount > 1);

        ColoredTextBuilder builder = new ColoredTextBuilder();
        Marker template = pollInfo.getRecord();
        Field2 field = ((Template) template).group.getChildren()[this.index];
        FieldList fields = ((Template) template).getSubtree(this.index);
        RecordValue value = (RecordValue) pollInfo.getAnswerAt(this.index);
        RecordValue choice = pollInfo.findChoice(this.index);
        String header = field.getPlain();
        // The plain header is passed through OverrideMap.lookup, and the result is what appears as
        // the label.
        String altText = OverrideMap.lookup(header);
        int textColor = resolveTextColor(pollInfo, this.index);
        
        builder.appendText(altText, textColor);
        
        fields.render(((Template) template).getKeys(), field, value, choice, builder);

        // Ellipsizing and the line limit are cleared so the whole rendered subtree stays visible.
        this.textView.setEllipsize(null);
        this.textView.setMaxLines(Integer.MAX_VALUE);
        this.textView.setText(builder);
    }
    
    /**
     * Returns a colour resource id, not a colour value. An existing answer picks voteColors by
     * vote state. With no answer, a choice plus at least one new vote gives the accent colour.
     * Anything else gives text_5.
     */
    public static int resolveTextColor(PollStateView pollInfo, int voteIndex)
    {
        PollState source = (PollState) pollInfo;
        RecordValue choice = (RecordValue) source.getAnswerAt(voteIndex);
        RecordValue altChoice = source.findChoice(voteIndex);
        
        if (choice != null)
        {
            int state = PollItemView.getVoteState(source, voteIndex);
            return PollItemView.voteColors[state];
        }
        else if ((altChoice != null) &&
                (0 < source.countNewVotesAt(ActivityLauncher.isOwnPoll(source), voteIndex)))
        {
            return R.color.syncapp_accent;
        }
        else
        {
            return R.color.syncapp_text_5;
        }        
    }
    
    @Override
    public void showDialog()
    {
        ActionBarActivityBase context = ((PollPresenter) this.presenter).getContext();
        PollStateView pollInfo = getPollModel();
        
        ActivityLauncher.openItemForm(context, pollInfo, this.index, true, true);
    }
    
}
