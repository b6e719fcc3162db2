/*
 * Adapts a Completion to MuteAction: once a mute is applied, onApplied forwards to the callback,
 * which must be non-null.
 */
package app.contact.activity;

public final class CallbackMuteAction extends MuteAction {
    public final Completion callback;

    public CallbackMuteAction(Completion callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    public void onApplied() {
        callback.onComplete();
    }
}
