package app.presence.state;

/**
 * Marker type for a progress record kept in {@link ProgressRegistry}.
 */
public interface ProgressState {}
