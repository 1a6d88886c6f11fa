/*
 * License categories that the validator and parseLicenseInfo compare to choose behaviour.
 */
package com.telsalix.hops.license;

public enum LicenseType
{
    STARTER, 
    FREE, 
    TRIAL, 
    EXTENDED, 
    EXPIRED,
    PRODUCTION;
}
