/*
 * Pairs a ResponseStatus with an optional message, which the one-argument constructor leaves null.
 */
package app.http;

public class HttpResult {
    public final ResponseStatus status;
    public final String message;

    public HttpResult(ResponseStatus status) {
        this.status = status;
        this.message = null;
    }

    public HttpResult(ResponseStatus status, String message) {
        this.status = status;
        this.message = message;
    }
}
