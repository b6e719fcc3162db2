package app.message.model;

/** Marker for a generic message */
public interface MessageMarker {
    boolean isDelete();
}
