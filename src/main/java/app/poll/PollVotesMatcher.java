/*
 * Response handler that builds PollVotes from the raw input, with the poll token taken from the
 * first extra argument. Launching opens the single poll-votes screen with no extras.
 */
package app.poll;

import com.lorvalix.view.browser.reports.matcher.single.MatcherSinglePollVotes;
import app.contact.activity.ActionBarActivityBase;
import app.sync.request.ResponseHandler;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.DataInput;

public class PollVotesMatcher extends ResponseHandler.ContactResponseHandler {

    @Override
    public Object create(Object input, Object[] args) {
        // args must hold a Token at index 0, or the cast or index access throws.
        return new PollVotes((DataInput)input, (Token)args[0]);
    }

    @Override
    public void launch(ActionBarActivityBase activity) {

        ActivityLauncher.openScreen(activity, MatcherSinglePollVotes.class, null);
    }
}
