package app.oauth;

/**
 * Marker type; the threads here cast it to WebTask.
 */
public interface OAuthCallback {

}
