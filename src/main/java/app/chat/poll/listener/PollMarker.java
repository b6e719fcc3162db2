package app.chat.poll.listener;

/**
 * Marker interface.
 */
public interface PollMarker {
}
