/*
 * Route path for the expired page, built from HopsPaths.ROOT followed by the endpoint name and a
 * trailing slash.
 */
package com.telsalix.hops.expiration;

import com.telsalix.hops.HopsPaths;

public enum ExpirationPaths {

    EXPIRED("expired");

    private final String fullPath;

    ExpirationPaths(final String endpoint) {
        this.fullPath = HopsPaths.ROOT + endpoint + "/";
    }

    @Override
    public String toString() {
        return this.fullPath;
    }
}
