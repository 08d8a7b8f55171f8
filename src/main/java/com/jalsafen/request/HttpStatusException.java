package com.jalsafen.request;

import java.io.IOException;

/**
 * Ends a request inside the HTTP interceptor with the given HTTP status code.
 */
public class HttpStatusException extends IOException {

    public HttpStatusException(int statusCode) {
        this(statusCode, null);
    }

    public HttpStatusException(int statusCode, Throwable cause) {
        super("HTTP status " + statusCode, cause);
    }
}
