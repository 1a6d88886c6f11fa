package com.telsalix.hops;

/**
 * ROOT + MODULE + Optionally, more nesting.
 */
public enum HopsPaths {

    /**
     * / - Index page
     */
    ROOT,

    /**
     * /helix/ - Index page
     */
    HELIX("helix"),

    /**
     * /helix/manage/welcome/ -  Welcome page
     */
    WELCOME("helix/manage/welcome"),

    /**
     * /helix/manage/ -  Manage index page
     */
    MANAGE("helix/manage"),

    /**
     * /helix/manage/users/  - Manage users page
     */
    MANAGE_USERS("helix/manage/users"),

    /**
     * /helix/manage/review/ - Manage review users page
     */
    MANAGE_REVIEW("helix/manage/review"),

    /**
     * Settings
     */
    SETTINGS("helix/settings"),
    SETTINGS_INTEGS("helix/settings/integrations"),
    SETTINGS_SUPPORT("helix/settings/support"),

    /**
     * Download client
     */
    DOWNLOAD("helix/download"),
    /**
     * Feedback
     */
    FEEDBACK("helix/feedback");

    private final String fullPath;

    HopsPaths() {
        this.fullPath = "/";
    }

    HopsPaths(String endpoint) {
        this.fullPath = "/" + endpoint + "/";
    }

    @Override
    public String toString() {
        return fullPath;
    }
}
