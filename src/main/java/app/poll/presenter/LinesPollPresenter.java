/*
 * Builds the rows for a poll whose template has a 'd' value, and leaves all other templates to the
 * base rules. It walks the options of the template's group and keeps every option that has codes.
 * Of the options without codes that have neither an answer nor a vote, it keeps only the first.
 * Each kept option becomes an 'F' row through ActivityLauncher.createPollView with its group
 * index.
 */
package app.poll.presenter;

import app.chat.poll.PollMessageView;
import app.chat.poll.listener.PollItemListener;
import app.form.logic.Field2;
import app.form.logic.Template;
import app.poll.vote.PollAnswer;
import app.poll.vote.PollState;
import app.poll.vote.PollStats;
import app.ui.util.ActivityLauncher;
import app.util.ArrayUtils;

public class LinesPollPresenter extends PollPresenter {

    public LinesPollPresenter(PollHost host) { super(host); }

    @Override
    public PollItemListener[] createLines() {
        PollState poll = (PollState)((PollMessageView)host).message;
        Template modelRecord = (Template)poll.getRecord();

        // Without a 'd' value the base class decides the rows by template kind.
        if (!modelRecord.hasValue((byte)'d')) {
            return super.createLines();
        }
        PollStats pollStats = poll.getSnapshot();
        PollAnswer answer = poll.getAnswer();
        Field2[] children = modelRecord.group.getChildren();
        boolean catHidden = false;
        PollItemListener[] lines = new PollItemListener[0];
        for (int i = 0; i < children.length; i++) {
            Field2 field = children[i];
            // Of the plain options without an answer or votes, only the first one gets a line
            if (field.codes == null) try {
                // catHidden switches on at the first empty plain option, and each later one is
                // skipped. For example, with options 0 and 2 empty and option 1 voted, rows are
                // made for 0 and 1 only.
                boolean noValue = answer == null || !answer.hasAnswerAt(i);
                if (noValue && (pollStats == null || pollStats.getVoteCount(i) == 0L)) {
                    if (catHidden) continue;
                    catHidden = true;
                }
            } catch (NumberFormatException ignore) {
            }

            // The group index i is passed even after skips, so each row still reads its own answer
            // and statistics.
            lines = ArrayUtils.appendObject(lines, ActivityLauncher.createPollView((byte) 'F', this, i));
        }
        return lines;
    }
}
