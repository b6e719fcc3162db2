/*
 * Shows one single-choice poll row and lets the user pick an option. attachLines finds the checked
 * option with getCheckedIndex and shows its display text, or a prompt when nothing is checked. It
 * colours the text and picks the icon tint from the state returned by getVoteState. showDialog
 * lists the options of the poll template's group in a single-choice dialog and sends the chosen or
 * removed index through ActivityLauncher.updatePollVote. Each read of the group's children holds
 * the monitor of the poll's record.
 */
package app.chat.poll.listener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.widget.ListView;
import android.widget.TextView;

import app.form.field.BooleanValue;
import app.form.logic.Field2;
import app.form.logic.Marker;
import app.form.logic.Template;
import app.location.LocationManager;
import app.poll.presenter.PollPresenter;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

public class PollChoiceView extends PollImageView {

    /**
     * Indexed by the vote state 0 to 3 from getVoteState, in the same order as voteColors, so the
     * array must keep four entries. States 1 and 2 share one tint.
     */
    public static final AndroidUtils.TintedIcon[] ICON_STYLES = {
            new AndroidUtils.TintedIcon(R.drawable.ic_input, R.color.syncapp_action_2),
            new AndroidUtils.TintedIcon(R.drawable.ic_input, R.color.syncapp_action_3),
            new AndroidUtils.TintedIcon(R.drawable.ic_input, R.color.syncapp_action_3),
            new AndroidUtils.TintedIcon(R.drawable.ic_input, R.color.syncapp_action_1),
    };

    public PollChoiceView(PollMarker presenter, int index) {
        super(presenter, index);
    }

    @Override
    public void attachLines() {
        PollStateView poll = getPollModel();
        int checkedItem = getCheckedIndex();
        String text;
        // -1 means no answer in the poll is a true BooleanValue, so a prompt string is shown
        // instead of an option's text.
        if (checkedItem == -1) {
            text = SyncService.getResources().getString(R.string.str_enter_value);
        } else {
            PollState pollState = (PollState) poll;
            Field2[] fields;
            // The children array is fetched under the record's lock, but it is indexed after the
            // lock is released, so checkedItem must still be below its length.
            synchronized (pollState.getRecord()) {
                fields = ((Template) pollState.getRecord()).group.getChildren();
            }
            text = String.valueOf(fields[checkedItem].getDisplay());
        }
        // The state comes from the checked option's index, not from this row's index. With -1 it
        // is 0, which selects the first colour and the first icon.
        int state = getVoteState(poll, checkedItem);
        TextView label = textView;
        int color = SyncService.getResources().getColor(voteColors[state]);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        AndroidUtils.applyColorSpan(builder, color, false);
        label.setText(builder);
        // showIcon indexes ICON_STYLES directly with the state, so the state must stay within 0 to
        // 3.
        showIcon(ICON_STYLES, state);
    }

    @Override
    public void showDialog() {
        // Opens a dialog box consisting of all the answer choices to be present
        Marker model = ((PollState) ((PollPresenter) presenter).getPollModel()).getRecord();
        Field2[] fields;
        synchronized (model) {
            fields = ((Template) ((PollState) ((PollPresenter) presenter).getPollModel()).getRecord()).group.getChildren();
        }
        // Option j in the dialog is field j of the group. That is why the dialog position can be
        // sent unchanged as the vote index.
        String[] options = new String[fields.length];
        for (int j = 0; j < fields.length; j++) {
            String option = String.valueOf(fields[j].getDisplay());
            options[j] = option;
        }
        // Passed as the preselected item, where -1 means no item is preselected. The Remove button
        // also captures this value, fixed at the moment the dialog opens.
        int checkedIndex = getCheckedIndex();
        Activity activity2 = (Activity) ((PollPresenter) presenter).getContext();
        new AlertDialog.Builder(activity2)
                .setTitle(SyncCentral.getDisplayLabel(getPollKey()))
                .setSingleChoiceItems(options, checkedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is read from the list's checked item rather than from the
                        // which argument. It is INVALID_POSITION when nothing is checked, and then
                        // only the cancel below runs.
                        int index = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        if (index != ListView.INVALID_POSITION) {
                            // For a restricted channel the handler returns without voting and
                            // without closing the dialog when the location settings check fails
                            // and no valid location is known. If either one passes, the vote is
                            // sent.
                            if (SyncService.INSTANCE.visibilityFacade.channelVisibility.isRestrictedFor(getPollKey())) {
                                if (!LocationManager.checkLocationSettings(((PollPresenter) presenter).getContext())
                                        && ! LocationManager.hasValidLocation())
                                    return;}
                            // The vote is keyed by the poll's creator id and carries the chosen
                            // option index with a null third argument.
                            ActivityLauncher.updatePollVote(((PollState) getPollModel()).getCreatorId(), index, (String) null);
                        }
                        dialog.cancel();
                    }
                })
                .setNeutralButton(activity2.getString(R.string.btn_remove), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Remove sends an update for the option that was checked when the dialog
                        // opened. If none was checked, the index sent is -1.
                        ActivityLauncher.updatePollVote(((PollState) getPollModel()).getCreatorId(), checkedIndex, (String) null);
                    }
                })
                .show();
    }

    /**
     * Returns the first index whose answer is a true BooleanValue, scanning up from 0, and -1 when
     * none is true or the group is empty. For example, answers [false, null, true] give 2. The
     * child count is read under the record's lock, and the answers are read after it is released.
     */
    public final int getCheckedIndex() {
        PollState poll = (PollState) getPollModel();
        int fieldCount;
        synchronized (poll.getRecord()) {
            fieldCount = ((Template) poll.getRecord()).group.countChildren();
        }
        for (int i = 0; i < fieldCount; i++) {
            BooleanValue checked = (BooleanValue) poll.getAnswerAt(i);
            if (checked != null && checked.value)
                return i;
        }
        return -1;
    }
}
