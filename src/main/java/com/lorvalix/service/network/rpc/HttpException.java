/*
 * Carries an HTTP failure as an unchecked exception, holding either a status code with the raw
 * response body, or a message or cause.
 */
package com.lorvalix.service.network.rpc;

import app.util.TextUtils2;

public class HttpException
extends RuntimeException {

    public byte[] body;
    public int statusCode;

    public HttpException(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public HttpException(String message) {
        super(message);
    }

    public HttpException(Exception e) {
        super(e);
    }

    /**
     * Decodes the body as UTF-8; any exception thrown while decoding gives an empty string instead
     * of propagating.
     */
    public String getBodyText() {
        try {
            return TextUtils2.decodeUtf8(body);
        } catch (Exception e) {
            return "";
        }
    }

    public int getStatusCode() {
        return statusCode;
    }
}
