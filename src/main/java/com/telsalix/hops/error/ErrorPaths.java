/*
 * Route paths for the error pages, each built as "/errors/" plus a code or name plus "/", e.g.
 * NOT_FOUND_404 gives "/errors/404/". toString returns the path used when routes are registered.
 */
package com.telsalix.hops.error;

public enum ErrorPaths {

    NOT_FOUND_404(404),
    INTERNAL_SERVER_ERROR_500(500),
    PASSWORD("password"),
    SALESFORCE("salesforce");

    private final String fullPath;

    ErrorPaths() {
        this.fullPath = "/";
    }

    ErrorPaths(Integer endpoint) {
        this.fullPath = "/errors/" + endpoint + "/";
    }

    ErrorPaths(final String endpoint) {
        this.fullPath = "/errors/" + endpoint + "/";
    }

    @Override
    public String toString() {
        return this.fullPath;
    }
}
