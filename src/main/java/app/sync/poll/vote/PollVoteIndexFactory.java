/*
 * Turns the matcher answer into a PollVoteIndex through the inherited dispatch, which stores it as
 * this handler's result before launch opens MatcherAllPollVotes to read it back.
 */
package app.sync.poll.vote;

import app.contact.activity.ActionBarActivityBase;
import app.sync.request.ResponseHandler;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.view.browser.reports.matcher.all.MatcherAllPollVotes;

import contact.DataInput;

/**
 * Builds the vote matcher's index from the answer of "v1/pollGetVotesMatcherAll" and opens the
 * matcher screen on it.
 */
public class PollVoteIndexFactory extends ResponseHandler.ContactResponseHandler {

    @Override
    public Object create(Object output, Object[] tags) {
        // tags[0] holds the ids of the polls matched against.
        return new PollVoteIndex((DataInput) output, (Token[]) tags[0]);
    }

    @Override
    public void launch(ActionBarActivityBase activity) {
        // No extras are passed; the screen gets its data from this handler's result.
        ActivityLauncher.openScreen(activity, MatcherAllPollVotes.class, null);
    }
}
