package app.task.core;

/** Marker interface for network transfer tasks; ranked lowest when ordering tasks */
public interface NetworkTask {
}
