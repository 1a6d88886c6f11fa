/*
 * Activation route paths built on the root path: ACTIVATE gives "/" + "activate" + "/" =
 * "/activate/".
 */
package com.telsalix.hops.activation;

import com.telsalix.hops.HopsPaths;

public enum ActivationPaths {

    /**
     * /activate/
     */
    ACTIVATE("activate");

    private final String fullPath;

    ActivationPaths(String endpoint) {
        this.fullPath = HopsPaths.ROOT + endpoint + "/";
    }

    @Override
    public String toString() {
        return fullPath;
    }
}
