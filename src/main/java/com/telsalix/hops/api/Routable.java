package com.telsalix.hops.api;

/**
 * Used for identifying Spark route classes
 */
public interface Routable {

    void addRoutes();

}
