/*
 * Activation view templates, prefixed with the group, e.g. INDEX gives "activation/index".
 */
package com.telsalix.hops.activation;

public enum ActivatePages {

    INDEX("index");


    private static final String GROUP = "activation";

    private final String fullPath;

    ActivatePages(String page) {
        this.fullPath = GROUP + "/" + page;
    }

    @Override
    public String toString() {
        return fullPath;
    }
}
