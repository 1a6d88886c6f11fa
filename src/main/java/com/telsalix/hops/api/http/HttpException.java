/*
 * Checked exception whose four constructors hand any message and cause straight to Exception's
 * matching constructors, adding no state of its own.
 */
package com.telsalix.hops.api.http;

/**
 * A failed HTTP exchange.
 */
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpException() {
        super();
    }

    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
