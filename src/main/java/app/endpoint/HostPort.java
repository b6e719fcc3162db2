package app.endpoint;

import contact.ProtocolConstants;

/** Contains information around an endpoint */
public class HostPort {
	public final String host;
	public final int port;
	public final String mode;
	
	//Creates a new endpoint reference
	public HostPort(String host, int port, String mode) {
		this.host = host;
		this.port = port;
		this.mode = mode;
	}
	
	//Resolve the server endpoint URL
	public String toUrl() {
		// Scheme depends only on mode; the port is always written explicitly, even 443.
		return (isSecure() ? "https" : "http") + "://" + host + ":" + port;
	}
	
	//Indicates if this endpoint is secure
	public boolean isSecure() {
		return ProtocolConstants.isThirdParty(mode);
	}
	
	/**
	 * Casts without a type check, so comparing with a non-HostPort throws ClassCastException;
	 * hashCode is not overridden to match.
	 */
	@Override public boolean equals(Object other) {
		HostPort endpoint = (HostPort)other;
		return this.host.equals(endpoint.host) && this.port==endpoint.port && this.mode.equals(endpoint.mode);
	}
	
	@Override public String toString() {
		// Format is host:port:mode, e.g. "chat.platform.example:443:thirdParty".
		return host+":"+port+":"+mode;
	}
	
	//Get the URL for a resource
	public String resolveUrl(String path) {
		// Adds a single slash; a path starting with "/" yields a double slash.
		return this.toUrl() + "/" + path;
	}
}
