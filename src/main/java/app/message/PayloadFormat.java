package app.message;

/** Format of a message payload */
public enum PayloadFormat {
	/**
	 * Declaration order fixes each constant's ordinal.
	 */
	BINARY,
	JSON
}
