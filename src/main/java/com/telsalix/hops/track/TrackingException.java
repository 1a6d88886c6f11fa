/*
 * Checked exception carrying the IO or HTTP cause of a failed tracking step.
 */
package com.telsalix.hops.track;

public class TrackingException extends Exception {

    private static final long serialVersionUID = 1L;

    public TrackingException(String message, Throwable cause) {
        super(message, cause);
    }
}
