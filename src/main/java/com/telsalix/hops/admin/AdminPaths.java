/*
 * Admin route paths, each wrapped in slashes, for example "/reset-password/"; the no-arg
 * constructor gives "/".
 */
package com.telsalix.hops.admin;

public enum AdminPaths {

    RESETPASSWORD("reset-password"),
    P4INFO("p4-info");

    private final String fullPath;

    AdminPaths() {
        this.fullPath = "/";
    }

    AdminPaths(String endpoint) {
        this.fullPath = "/" + endpoint + "/";
    }

    @Override
    public String toString() {
        return fullPath;
    }

}
