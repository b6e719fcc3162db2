package contact;

/**
 * Marker interface.
 */
public interface ProtocolMarker {

}
