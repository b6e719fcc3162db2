package app.contact.activity;

/**
 * Callback with no arguments; CallbackMuteAction calls it after a mute is applied.
 */
public interface Completion {
    void onComplete();
}
