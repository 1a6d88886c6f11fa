/*
 * Maps expiration page names to template paths under the expiration group, e.g. INDEX gives
 * "expiration/index".
 */
package com.telsalix.hops.expiration;

public enum ExpirePages {

    INDEX("index");

    private final static String GROUP = "expiration";
    private final String fullPath;

    ExpirePages(final String page) {
        this.fullPath = GROUP + "/" + page;
    }

    @Override
    public String toString() {
        return this.fullPath;
    }
}
