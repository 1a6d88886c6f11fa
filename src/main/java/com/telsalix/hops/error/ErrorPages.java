/*
 * Maps error page names to template paths under the error group, e.g. INDEX gives "error/index".
 */
package com.telsalix.hops.error;

public enum ErrorPages {

    INDEX("index");

    private final static String GROUP = "error";
    private final String fullPath;

    ErrorPages(final String page) {
        this.fullPath = GROUP + "/" + page;
    }

    @Override
    public String toString() {
        return this.fullPath;
    }
}
