/*
 * Checked error for wrong column counts, invalid query fields, unreadable log files or types
 * without a log file.
 */
package com.telsalix.hops.log;

/**
 * Exception class for Structured Log errors.
 */
public class StructuredLogException extends Exception {

    private static final long serialVersionUID = 1L;

    public StructuredLogException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public StructuredLogException(final String message) {
        super(message);
    }

}
