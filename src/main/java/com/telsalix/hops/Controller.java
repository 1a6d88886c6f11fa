/*
 * Shared behaviour for the route controllers: a JSON response transformer, a helper that logs an
 * exception, stores it in the session and redirects to the 500 error path, and a reader for the
 * request's "license" attribute.
 */
package com.telsalix.hops;

import com.google.gson.Gson;
import com.telsalix.hops.error.ErrorPaths;
import com.telsalix.hops.license.License;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Request;
import spark.Response;
import spark.ResponseTransformer;

/**
 * Common behaviour shared by all controllers.
 */
public interface Controller {
    public static final Logger LOGGER = LogManager.getLogger(Controller.class);
    /**
     * Renders a returned object as JSON; a returned String is already the body.
     */
    public static final ResponseTransformer JSON = model -> model instanceof String ? (String) model : new Gson().toJson(model);

    default public void redirectToError(Exception e, Request rq, Response rs) {
        LOGGER.error("Error encountered - redirect to error page", e);
        // session(true) creates a session if none exists, so the exception can be stored even on a
        // first request.
        rq.session(true).attribute("exception", e);
        rs.redirect(ErrorPaths.INTERNAL_SERVER_ERROR_500.toString());
    }

    default public License getLicense(Request rq) {
        return rq.attribute("license");
    }
}
