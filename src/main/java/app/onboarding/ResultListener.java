/*
 * Lets a registration fragment see each event's action code and error text before its host
 * activity handles it.
 */
package app.onboarding;

/**
 * Implemented by registration fragments that want each registration event before the host
 * activity acts on it: the event's action code and its error text (empty or null when none).
 */
public interface ResultListener {
    void onResult(int action, String errorCode);
}
