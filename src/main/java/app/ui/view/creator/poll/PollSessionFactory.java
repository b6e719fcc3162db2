/*
 * Hands one PollSession from the screen that opens the creator to the creator itself. prepare
 * parks the session in the shared instance, and create takes it exactly once and registers it with
 * PollSessionHolder. Both methods lock the instance, so a create sees either the whole prepare or
 * none of it.
 */
package app.ui.view.creator.poll;

import app.creator.poll.PollSession;
import app.creator.poll.PollSessionHolder;

/**
 * Carries the session from the screen that opens the poll creator to the creator itself.
 */
public class PollSessionFactory {
    /**
     * The one shared factory; both sides must use this instance for the hand-off to reach the
     * creator.
     */
    public static final PollSessionFactory instance = new PollSessionFactory();

    public PollSession pending;

    /**
     * Keeps the session for the next creator screen to take.
     */
    public synchronized void prepare(PollSession session) {
        pending = session;
    }

    /**
     * The session prepared for this creator (a new one when none was), which becomes the session
     * PollSessionHolder gives out.
     */
    public synchronized PollSession create() {
        PollSession session = pending != null ? pending : new PollSession();
        // Clearing it means a later create without a new prepare starts a fresh session instead of
        // reusing this one.
        pending = null;
        // The holder is set before returning, so code reading PollSessionHolder while the creator
        // is set up gets this same session.
        PollSessionHolder.setSession(session);
        return session;
    }
}
