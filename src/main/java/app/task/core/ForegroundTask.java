package app.task.core;

/** Marker interface for tasks ranked highest when ordering tasks */
public interface ForegroundTask {
}
