/*
 * Outcome categories that an HttpResult carries in its status field.
 */
package app.http;

public enum ResponseStatus {
    INVALID_RESPONSE, NOT_AUTHORIZED,CONFLICT, UNKNOWN_HTTP_CODE, COULD_NOT_CONNECT, SUCCESS
}
