/*
 * An unchecked exception built from either a message text or a wrapped cause.
 */
package com.weltatix.gson;

public class GsonException extends RuntimeException {
	
	public GsonException(String message) {
		super(message);
	}
	
	public GsonException(Exception ex) {
		super(ex);
	}
}
