/*
 * Builds the footer shown under a poll message: the vote/status counter, the comment icon and
 * count, a lock icon with a progress ring, and a begin label. bind stores the PollState in
 * message, attaches the footer to a root view and fills it in. handleClick later reads message to
 * send a PollBeginRequest and open the chat for single-choice polls. setLockState toggles the lock
 * icon and progress ring on its own.
 */
package app.chat.poll;

import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.util.ActivityLauncher;
import app.sync2.SyncService;
import app.sync.request.PollBeginRequest;
import app.ui.AndroidUtils;
import app.contact.activity.ActionBarActivityBase;
import app.chat.item.StatusIconBinder;
import app.form.logic.Template;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.poll.vote.PollStats;
import app.token.Token;
import app.util.Utils;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.CircularProgressBarSmall;
import com.lorvalix.view.chat.ChatActivity;

import java.text.NumberFormat;

public class PollFooter {
    public final ActionBarActivityBase host;
    /**
     * Inflated once in the constructor and attached in bind. Android rejects adding a view that
     * already has a parent, so bind needs a footer that is not yet attached.
     */
    public final View footerView;
    public final StatusIconBinder voteCounter;
    /**
     * Decides whether the vote counter is visible or gone.
     */
    public final boolean canVote;
    public TextView beginText;
    public CircularProgressBarSmall progressBar;
    public final ImageView lockImage;
    /**
     * Null until bind runs; handleClick checks for this.
     */
    public PollState message;

    public PollFooter(ActionBarActivityBase host, Token chatId, boolean canVote) {
        this.host = host;
        // Inflated without a parent; bind attaches it later.
        footerView = LayoutInflater.from(host).inflate(R.layout.chat_list_item_poll_footer, null);
        TextView dateView = (TextView) footerView.findViewById(R.id.textDate);
        progressBar = (CircularProgressBarSmall) footerView.findViewById(R.id.pollProgressBar);
        // Set custom color for vote progress ring
        progressBar.setProgressColor(SyncService.getResources().getColor(R.color.syncapp_highlight));
        // Set custom stroke width for vote progress ring
        progressBar.setStrokeWidth((int) SyncService.getResources().getDimension(R.dimen.default_divider_gap));
        lockImage = (ImageView) footerView.findViewById(R.id.lockImage);
        beginText = (TextView) footerView.findViewById(R.id.textBegin);
        // The counter writes into the textDate view.
        voteCounter = new StatusIconBinder(chatId, dateView);
        this.canVote = canVote;
    }

    /**
     * Fills the footer from the poll. For other users' polls, private votes show a text label and
     * the second record flag only swaps in a private comment icon. Otherwise the comment count
     * from the snapshot is shown, in accent color when there are new comments or votes.
     */
    public void bind(ViewGroup rootView, PollStateView fileData, byte status, byte others, Boolean privateIcon, long enterpriseId) {
        this.message = (PollState) fileData;
        rootView.addView(footerView);
        voteCounter.bindStatus(status, others, privateIcon, enterpriseId , canVote ? View.VISIBLE : View.GONE);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        // The leading space separates the text from the icon. It is why the check at 461 trims
        // before comparing.
        sb.append(" ");

        boolean isOwn = ActivityLauncher.isOwnPoll(message);
        boolean privateVotes = ((Template) message.getRecord()).hasValue((byte)80);

        int commentColor = R.color.syncapp_text_3;
        int commentIcon = R.drawable.ic_comment;

        if (privateVotes && !isOwn) {
            sb.append(SyncService.getResources().getString(R.string.str_private_votes));
        } else if (((Template) message.getRecord()).hasValue((byte)96) && !isOwn) {
            // The builder stays " " here, so the comment text is cleared below.
            commentIcon = R.drawable.ic_comment_private;
        } else {
            if (message.countNewComments(isOwn) > 0 || message.hasNewVotes()) {
                commentColor = R.color.syncapp_accent;

                PollStats info = message.getSnapshot();

                // With no snapshot the count is 0.
                long comments = info == null ? 0 : info.counts.commentCount;
                sb.append(NumberFormat.getInstance().format(comments));
            }
            else {
                long count = 0;
                PollStats info = message.getSnapshot();
                if (info == null) {
                    ;
                }
                else {
                    count = info.counts.commentCount;
                }

                // Both branches format the count the same way. A count of 0 yields "0", which is
                // hidden below.
                if (count == 0) {
                    sb.append(NumberFormat.getInstance().format(0L));
                }
                else {
                    sb.append(NumberFormat.getInstance().format(count));
                }
            }
        }

        ImageView commentIconView = (ImageView) footerView.findViewById(R.id.imgComment);
        commentIconView.setImageResource(commentIcon);
        commentIconView.setColorFilter(SyncService.getResources().getColor(commentColor));
        commentIconView.setVisibility(View.VISIBLE);

        TextView textComment = (TextView) footerView.findViewById(R.id.textComment);
        // " 0" trims to "0", so the text is cleared. A count of 1234 is formatted in the default
        // locale, for example " 1,234", and shown.
        if (!sb.toString().trim().equals("0")) {
            textComment.setVisibility(View.VISIBLE);
            textComment.setText(sb);
            textComment.setTextColor(SyncService.getResources().getColor(commentColor));
        }
        else
            textComment.setText(null);

        // A blocked creator hides the icon and text, overriding the visibility set above.
        boolean vis = !SyncService.INSTANCE.rosterBlockedProfiles.isProfileBlocked(message.getCreatorId());
        commentIconView.setVisibility(vis ? View.VISIBLE : View.GONE);
        textComment.setVisibility(vis ? View.VISIBLE : View.GONE);

        // The begin label shows only for accessible single-choice polls. Multi-choice polls send
        // their begin request at bind time, and only when the client is ready.
        if (ActivityLauncher.canAccessMessage(message)) {
            if (message.isSingleChoice()) {
                beginText.setVisibility(View.VISIBLE);
            }
            // Send a poll begin request for multi choice polls
            else {
                beginText.setVisibility(View.GONE);

                if (message.isMultiChoice() && SyncService.INSTANCE.syncChatClient.isReady()) {
                    new PollBeginRequest(host.getActivityId(), message.getCreatorId()).send();
                }
            }
        } else {
            beginText.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when the clicked view is the footer or has the id of a view inside it. It always
     * returns false.
     */
    public boolean handleClick(final View rootView, PollMessageView.PollMessageCallback listener)
    {
        if (rootView.getId() == footerView.getId() || footerView.findViewById(rootView.getId()) != null) {
            if (message != null && message.isSingleChoice() && ActivityLauncher.canAccessMessage(message)) {
                // If the client is not ready, a toast is shown and no request is sent.
                if (SyncService.INSTANCE.syncChatClient.isReady()) {
                    new PollBeginRequest(host.getActivityId(), message.getCreatorId()).send();
                    openChatFromFooter(host, message.getCreatorId(), listener);
                }
                else {
                    AndroidUtils.showToast(R.string.str_service_not_reachable_please_try_later);
                }
            }
        }
        return false;
    }

    /**
     * If content equals "1", the delete icon is used; any other content uses the lock icon. A
     * progress of 40 animates to 40, 100 is set directly, and null is set as 0.
     */
    public void setLockState(boolean enabled, String content, Integer progress) {
        if (enabled) {
            if (Utils.equalsSafe(content, String.valueOf(1)))
                lockImage.setImageResource(R.drawable.ic_delete_white_18dp);
            else
                lockImage.setImageResource(R.drawable.ic_lock_white_18dp);

            progressBar.setVisibility(View.VISIBLE);
            if (progress != null && progress != 100) {
                progressBar.animateTo(progress, true);
            }
            else {
                progressBar.setProgress(progress == null ? 0 : progress);
            }

            lockImage.setVisibility(View.VISIBLE);
        } else {
            // Disabling resets the ring to 0, so the next enable starts from empty.
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(0);

            lockImage.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing for a null or destroyed host. A ChatActivity shows the chat in place. Any other
     * host launches the chat and then calls listener.onUpdate, which makes PollDialog dismiss
     * itself.
     */
    public void openChatFromFooter(ActionBarActivityBase host, Token chatId, PollMessageView.PollMessageCallback listener) {
        if (host != null && !host.destroyed) {
            if (host instanceof ChatActivity)
                ((ChatActivity) host).showChat(chatId);
            else {
                ActivityLauncher.openChat(host, chatId, false, false);
                if (listener != null)
                    listener.onUpdate();
            }
        }
    }
}
