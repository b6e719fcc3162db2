/*
 * Empty type implemented by PollPresenter, declaring no methods.
 */
package app.poll.presenter;

public interface PollView {

}
