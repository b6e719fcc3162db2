package app.endpoint;

/** Reference to an endpoint */
public class EndpointRef {
	/**
	 * Immutable once built; the reference always points at the same host and port.
	 */
	public final HostPort endpoint;

	//region CONSTRUCTION
	//Creates a new instance of this reference
	public EndpointRef(HostPort endpoint) {
		this.endpoint = endpoint;
	}
	//endregion
}
