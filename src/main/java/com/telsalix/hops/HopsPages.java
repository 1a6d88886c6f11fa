/*
 * Template names for the main views; toString gives the bare name, e.g. SETTINGS gives "settings".
 */
package com.telsalix.hops;

public enum HopsPages {

    INDEX("index"),
    REVIEW("review"),
    FEATURES("features"),
    SETTINGS("settings"),
    DOWNLOAD("download");

    private final String fullPath;

    HopsPages(String page) {
        this.fullPath = page;
    }

    @Override
    public String toString() {
        return fullPath;
    }
}
