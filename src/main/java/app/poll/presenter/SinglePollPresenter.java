/*
 * Always shows exactly one 'F' row for option 0, bypassing both the 'd' rule of its parent and the
 * base kind rules.
 */
package app.poll.presenter;

import app.chat.poll.listener.PollItemListener;
import app.ui.util.ActivityLauncher;

public class SinglePollPresenter extends LinesPollPresenter {

    public SinglePollPresenter(PollHost host) { super(host); }

    @Override
    public PollItemListener[] createLines() {
        return new PollItemListener[]{
                ActivityLauncher.createPollView((byte) 'F', this, 0)
        };
    }
}
