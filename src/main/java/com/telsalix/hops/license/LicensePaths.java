/*
 * Builds endpoint paths as HopsPaths.ROOT + endpoint + '/', returned by toString; UPLOAD gives
 * ROOT + 'license/'.
 */
package com.telsalix.hops.license;

import com.telsalix.hops.HopsPaths;

public enum LicensePaths {

    UPLOAD("license");

    private final String fullPath;

    private LicensePaths(final String endpoint)
    {
        this.fullPath = HopsPaths.ROOT + endpoint + "/";
    }

    @Override
    public String toString()
    {
        return fullPath;
    }

}
