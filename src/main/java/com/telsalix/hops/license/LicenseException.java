/*
 * A checked exception for license failures, tagged with a Reason whose name is also the key of its
 * message in an optional resource bundle. The bundle loads once, in the static block. If the
 * bundle is missing, every message falls back to "License error [REASON]".
 */
package com.telsalix.hops.license;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseException extends Exception {

    /** The logger */
    private static final Logger                LOGGER = LogManager.getLogger(LicenseException.class);

    /** Resource bundle name */
    private static final String                BUNDLE = "license_error_messages";

    /** Resource labels for error messages */
    private static ResourceBundle              rb     = null;

    public static enum Reason {
	CANNOT_COPY, CANNOT_ARCHIVE, CANNOT_WRITE, INVALID, INVALID_LICENSE_TYPE, LICENSE_UNCHANGED, LICENSE_EXPIRED, CANNOT_RESTORE, UNEXPECTED_ERROR;
    }

    private Reason reason = Reason.UNEXPECTED_ERROR;

    static {
	try {
	    rb = ResourceBundle.getBundle(BUNDLE);
	} catch (MissingResourceException e) {
	    LOGGER.trace("Did not load resource [{}]", BUNDLE);
	}
    }

    LicenseException(Reason reason) {
	super(getMessage(reason));
	this.reason = reason;
    }

    LicenseException(Reason reason, LicenseType existingType, LicenseType newType) {
	super(getMessage(reason, existingType, newType));
	this.reason = reason;
    }

    LicenseException(Reason reason, Throwable cause) {
	super(getMessage(reason), cause);
	this.reason = reason;
    }

    public Reason getReason() {
	return reason;
    }

    /**
     * For Reason.INVALID the default text is "License error [INVALID]". When no extra arguments
     * are passed, params is an empty array rather than null, so bundle text always goes through
     * MessageFormat. In that text {0} and {1} take the existing and new types, and a literal
     * single quote must be doubled. A key absent from the bundle keeps the default text.
     */
    private static String getMessage(Reason reason, Object... params) {
	String message = String.format("License error [%s]", reason.name());
	if (rb != null) {
	    try {
		if (params != null) {
		    message = MessageFormat.format(rb.getString(reason.name()), params);
		} else {
		    message = rb.getString(reason.name());
		}
	    } catch (MissingResourceException e) {
		LOGGER.trace("Reason [{}] has no error message defined", reason.name());
	    }
	}
	return message;
    }

    private static final long serialVersionUID = 1L;
}
