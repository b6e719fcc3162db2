/*
 * Empty type for a presenter's host, which the presenters cast to PollMessageView before use.
 */
package app.poll.presenter;

public interface PollHost {

}
