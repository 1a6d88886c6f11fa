/*
 * STAND-IN for the version-control server's Java API (com.telsalix.p4java), which cannot be had
 * here. Only the members that Hops calls. See server/ServerFactory.java for the protocol.
 */
package com.telsalix.p4java.exception;

public class P4JavaException extends Exception {

    private static final long serialVersionUID = 1L;

    public P4JavaException(String message) {
        super(message);
    }

    public P4JavaException(String message, Throwable cause) {
        super(message, cause);
    }
}
