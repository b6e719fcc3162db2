/*
 * Base class for one row of a poll inside a chat message. The constructor inflates the row into
 * the host message view's root and wires the progress bar, vote count text and option text,
 * reporting each to the presenter. onClick2 routes taps. The count opens the votes browser, and
 * the text toggles between collapsed and expanded with the state stored per row. Other taps pass a
 * vote-lock check and a one-time location permission request before the subclass's showDialog.
 * updateVotes fills the bar and the count. getVoteState maps answer and snapshot to a state 0 to 3
 * that indexes voteColors and the subclasses' icon arrays.
 */
package app.chat.poll.listener;

import android.app.Activity;
import android.content.res.Resources;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.chat.poll.PollMessageView;
import app.chat.holder.BaseMessageHolder;
import app.form.field.FieldValue;
import app.form.logic.Marker;
import app.form.logic.Template;
import app.contact.activity.ActionBarActivityBase;
import app.poll.presenter.PollPresenter;
import app.poll.vote.PollAnswer;
import app.poll.vote.PollStats;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.presence.state.TransferProgressCache;
import app.sync2.SyncService;
import app.table.spec.LayoutKind;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.util.Utils;
import contact.ProtocolConstants;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.text.NumberFormat;

public abstract class PollItemView implements PollItemListener {

    /**
     * Indexed by the value of getVoteState, so it must keep four entries in state order.
     */
    public final static int[] voteColors = {
        R.color.bkg_transparent_3, R.color.syncapp_highlight, R.color.syncapp_highlight, R.color.color_primary
    };

    public final View rootView;
    public final ProgressBar progressBar;
    public final TextView votesText;
    public final EmojiTextView textView;

    /**
     * Position of this row's option in the template's group. It is used for the statistics, the
     * storage key and the votes browser.
     */
    public final int index;
    public final PollMarker presenter;

    public PollItemView(PollMarker presenter, int index, int layout) {
        this.presenter = presenter;
        this.index = index;
        PollPresenter mainUi = (PollPresenter) presenter;
        ActionBarActivityBase context = mainUi.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup container = (ViewGroup) ((PollMessageView)mainUi.host).rootView;
        // The row is inflated without attaching and then added explicitly below. This way it takes
        // layout parameters from the container but is added only once.
        rootView = inflater.inflate(layout, container, false);
        ActivityLauncher.setPaddingStart(rootView, BaseMessageHolder.textPad);
        container.addView(rootView);

        progressBar = rootView.findViewById(R.id.pollProgress);
        progressBar.setTag(this);
        Resources resources = SyncService.getResources();
        ActivityLauncher.applyHorizontalPadding(progressBar,
                (int) resources.getDimension(R.dimen.default_double_gap));
        // Outside RTL the bar is always rotated by 180 degrees. In RTL only a bar already at 180
        // is changed, to -180, and any other rotation is left as inflated.
        boolean isRTL = AndroidUtils.isRtlLayout();
        if (isRTL) {
            if (progressBar.getRotation() == 180f)
                progressBar.setRotation(-180);
        }
        else
            progressBar.setRotation(180);

        votesText = rootView.findViewById(R.id.pollVotes);
        votesText.setTag(this);

        textView = rootView.findViewById(R.id.pollText);
        textView.setTag(this);
        // Three lines is also the collapse limit that onClick2 restores.
        textView.setMaxLines(3);
        AndroidUtils.setLocaleTextDirection(textView);

        mainUi.notifyViewShown(rootView, true);
        // The option text is the only view reported with requestFocus false.
        mainUi.notifyViewShown(textView, false);
        mainUi.notifyViewShown(progressBar, true);
        mainUi.notifyViewShown(votesText, true);
    }

    @Override
    public void onClick2(View view) {
        // done becomes true only when a text tap actually toggled the line limit. Any other text
        // tap falls through to the voting path.
        boolean done = false;
        if (view == votesText) {
            ActivityLauncher.markVoteWatch(getPollKey());
            // The browser is opened for this row's index alone, in list layout, with the poll's
            // enterprise id and the template's description.
            ActivityLauncher.launchPollVotesBrowser(((PollPresenter) presenter).getContext().getActivityId(), getPollKey(),
                new int[]{index}, LayoutKind.LIST, null, ((PollState) getPollModel()).enterpriseId,
                    ((Template) ((PollState) getPollModel()).getRecord()).getDescription());
            return;
        }
        if (view == textView) {
            // Rows of 'F' polls never toggle, so a text tap there goes on to voting.
            if (((PollState)getPollModel()).getPollType() != 'F') {
                // Expand or collapse only when the text does not fit
                boolean showMore = textView.getLineCount() > 3;
                if (!showMore) {
                    // When collapsed, getLineCount is at most 3, so the check looks for an
                    // ellipsis on the last laid-out line. For example, text needing five lines
                    // shows three, with an ellipsis on line index 2, and so can expand.
                    Layout layout = textView.getLayout();
                    int lineCount;
                    showMore = layout != null && (lineCount = layout.getLineCount()) > 0
                            && layout.getEllipsisCount(lineCount - 1) > 0;
                }
                if (showMore) {
                    done = true;
                    String key = getStorageKey();
                    Boolean prevState = ((PollPresenter) presenter).getBoolPref(key);
                    // A missing or true value means collapsed. The first tap therefore expands and
                    // stores false, and the next tap restores three lines and stores true.
                    if (prevState == null || prevState) {
                        textView.setMaxLines(Integer.MAX_VALUE);
                        ((PollPresenter) presenter).setBoolPref(key, false);
                    } else {
                        textView.setMaxLines(3);
                        ((PollPresenter) presenter).setBoolPref(key, true);
                    }
                }
            }
            if (done)
                return;
        }
        // The presenter's value is transfer progress, or null when no transfer is active. At 100
        // or more, a poll that is not the user's own makes the row shake and no dialog opens.
        Integer voteCount = ((PollPresenter)presenter).getVoteCount();
        if (voteCount != null && voteCount >= 100) {
            PollState pollState = (PollState) getPollModel();
            PollStateView poll = pollState;
            // Ownership is judged on the stored poll with the same pollId when this poll has a
            // creator id but no 'V' string and such a poll exists.
            if (pollState.getCreatorId() != null
                    && ((Template) pollState.getRecord()).lookupString((byte) 'V') == null) {
                PollStateView referencedPoll = SyncService.INSTANCE.dbPollCentral.lookup(pollState.pollId);
                if (referencedPoll != null)
                    poll = referencedPoll;
            }
            if (!ActivityLauncher.isOwnPoll(poll)) {
                ActionBarActivityBase context = ((PollPresenter)presenter).getContext();
                Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                rootView.startAnimation(shake);
                return;
            }
        }
        // Ask for location access once, before the first vote
        if (! ActivityLauncher.getPrefStore().getBoolean2("PrefVoteLocation")) {
            // The flag is stored before the permission request, so the request is made once
            // whether or not it is granted.
            ActivityLauncher.getPrefStore().putBoolean2("PrefVoteLocation", true);
            ActionBarActivityBase context = ((PollPresenter)presenter).getContext();
            Activity activity = (Activity) context;
            ActivityLauncher.ensureGranted(activity, 1038);
        }
        // Reached for taps on the progress bar or other tagged views, and for text taps that did
        // not toggle.
        showDialog();
    }

    @Override
    public void onRecycle() {
        ActionBarActivityBase context = ((PollPresenter)presenter).getContext();
        Resources resources = context.getResources();
        int height = (int) resources.getDimension(R.dimen.default_min_gap);
        // A recycled row only gets its bottom padding reset to the minimum gap.
        AndroidUtils.setPaddingBottom(rootView, height);
    }

    public abstract void showDialog();

    public PollStateView getPollModel() {
        return ((PollPresenter)presenter).getPollModel();
    }

    public Token getPollKey() {
        return ((PollState) getPollModel()).getCreatorId();
    }

    /**
     * Appends the row index to the poll's creator id, for example "K_2" for key K and row 2, so
     * each row keeps its own expanded state in the presenter's store.
     */
    public final String getStorageKey() {
        return getPollKey() + "_" + index;
    }

    @Override
    public void onGroupClick(ViewGroup container) {
        // PollPresenter.attachLines calls this on each row with the host's root view, which takes
        // the row out of that container.
        container.removeView(rootView);
    }

    public void updateVotes(boolean expanded) {
        int voteIndex = index;
        PollStateView poll = getPollModel();
        boolean ownPoll = ActivityLauncher.isOwnPoll(poll);
        PollStats stats = ((PollState)poll).getSnapshot();
        Marker record = ((PollState) poll).getRecord();
        Token pollKey = ((PollState) poll).getCreatorId();
        // Both the bar and the count are hidden when the channel may not route this poll, or when
        // the template has a 'P' value and the poll is not the user's own. No statistics are read
        // in that case.
        if (! SyncService.INSTANCE.visibilityFacade.channelVisibility.isAllowedToRoute(pollKey)
                || (((Template) record).hasValue((byte)'P') && !ownPoll)) {
            progressBar.setVisibility(View.INVISIBLE);
            votesText.setVisibility(View.INVISIBLE);
            votesText.setText(null);
            return;
        }

        long totalVotes;
        long voteCount;
        // A missing snapshot counts as zero votes overall and for this option.
        if (stats == null) {
            totalVotes = 0L;
            voteCount = 0L;}
        else {
            totalVotes = stats.getTouchCount();
            voteCount = stats.getVoteCount(voteIndex);}
        boolean hidden;
        // For 'F' polls the figures are hidden when the template is visible or when this option's
        // field is read-only.
        hidden = ((PollState) poll).getPollType() == 'F'
                && (((Template) record).isVisible()
                || ((Template) record).group.getChildren()[voteIndex].isReadOnly());

        boolean lockedPoll = false;
        // The poll with the same pollId is checked. If it has a 'V' value, is not the user's own
        // and is not marked completed, it stays locked until its transfer progress reaches 100.
        // For example, progress 40 locks it and zeroes the count, while 100 does not.
        if (!hidden && getPollKey() != null) {
            PollStateView ownPoll2 = ActivityLauncher.getPoll(((PollState) poll).pollId);
            if (ownPoll2 != null) {
                Marker record2 = ((PollState) ownPoll2).getRecord();
                boolean ownPoll3 = ActivityLauncher.isOwnPoll(ownPoll2);
                if (((Template) record2).hasValue((byte) 'V') && !ownPoll3) {
                    TransferProgressCache transferCache = SyncService.INSTANCE.transferProgressCache;
                    Integer progress = transferCache
                            .getProgress(((PollState)ownPoll2).getCreatorId());
                    boolean isArchived = SyncService.INSTANCE.cacheManager.completionCache
                            .isCompleted(((PollState) ownPoll2).getCreatorId());
                    if (!isArchived) {
                        lockedPoll = progress == null || progress < 100;
                        if (lockedPoll)
                            voteCount = 0L;
                    }
                }
            }
        }

        // The bar shows this option's share of all touches. For example, total 8 and count 3 fill
        // three eighths. The bar shows only when expanded, not hidden, not locked and with at
        // least one touch.
        if (totalVotes > 0L && expanded && !hidden && !lockedPoll) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax((int) totalVotes);
            progressBar.setProgress((int) voteCount);}
        else
            progressBar.setVisibility(View.INVISIBLE);

        if (! hidden) {
            // When new votes exist at this option, a non-zero count is drawn in the accent colour.
            // The colour span is created once and then kept in AndroidUtils.foregroundSpan for all
            // rows.
            if (((PollState) poll).countNewVotesAt(ownPoll, voteIndex) != 0L && !lockedPoll) {
                if (voteCount == 0L) {
                    this.votesText.setVisibility(View.INVISIBLE);
                    this.votesText.setText(null);
                } else {
                    String votesString = NumberFormat.getInstance().format(voteCount);
                    TextView textView = this.votesText;
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    if (AndroidUtils.foregroundSpan == null)
                        AndroidUtils.foregroundSpan = new ForegroundColorSpan(
                                SyncService.getResources().getColor(R.color.syncapp_accent));
                    AndroidUtils.appendSpannedText(builder, votesString,
                            AndroidUtils.foregroundSpan, false);
                    textView.setText(builder);
                    votesText.setVisibility(View.VISIBLE);
                }
            }
            else if (voteCount > 0L) {
                // Formatted with the default locale's number format, so 1234 becomes "1,234" under
                // an English locale.
                String votesString = NumberFormat.getInstance().format(voteCount);
                votesText.setText(votesString);
                votesText.setVisibility(View.VISIBLE);
            }
            else {
                votesText.setVisibility(View.INVISIBLE);
                votesText.setText(null);
            }
        } else {
            votesText.setVisibility(View.INVISIBLE);
            votesText.setText(null);
        }
    }

    /**
     * State meanings follow the branches below. 3 means the user's answer at this option equals
     * the snapshot's answer there, or, with no user answer, that the snapshot has votes there. 2
     * means answered but not matching. 1 means not answered, with votes present. 0 means nothing
     * applies, and is always the result for index -1.
     */
    public static int getVoteState(PollStateView poll, int voteIndex) {
        PollStats snapshot = ((PollState)poll).getSnapshot();
        PollAnswer answer = ((PollState)poll).getAnswer();
        if (answer != null && voteIndex != -1) {
            if (answer.hasAnswerAt(voteIndex)) {
                // The snapshot's answer is compared only when it has votes at this index. A
                // missing snapshot gives 2 for any answered option.
                if (snapshot != null && snapshot.hasVotes(voteIndex)) {
                    FieldValue rightAnswer = snapshot.getAnswer(voteIndex);
                    if (Utils.equalsSafe(answer.getAnswerAt(voteIndex), rightAnswer))
                        return 3;
                }
                return 2;
            }
            return snapshot != null && snapshot.hasVotes(voteIndex) ? 1 : 0;
        }
        // With no user answer at all, votes alone give the top state 3.
        if (snapshot != null && voteIndex != -1)
            if (snapshot.hasVotes(voteIndex))
                return 3;
        return 0;
    }

}
