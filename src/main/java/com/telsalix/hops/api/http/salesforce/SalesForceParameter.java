/*
 * Query parameter names; GetLicense uses each constant's name().
 */
package com.telsalix.hops.api.http.salesforce;

public enum SalesForceParameter {
    email,
    ipaddr,
    id
}
