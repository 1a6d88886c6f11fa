/*
 * Builds four Spark filters in a static initializer and registers them for every path. The three
 * before filters run in order: redirect slashless paths to the slashed form and halt, initialise
 * tracking, then look up the license, store it as the request attribute "license" and switch
 * tracking off for production licenses or on otherwise. The after filter redirects to the 404 page
 * any path missing from DEFINED_PATHS, a set built from the string forms of six path enums.
 * Tracking errors are only logged, and license errors redirect to the 500 page with the exception
 * kept in the session.
 */
package com.telsalix.hops.core;

import com.telsalix.hops.HopsPaths;
import com.telsalix.hops.activation.ActivationPaths;
import com.telsalix.hops.admin.AdminPaths;
import com.telsalix.hops.error.ErrorPaths;
import com.telsalix.hops.expiration.ExpirationPaths;
import com.telsalix.hops.license.License;
import com.telsalix.hops.license.LicenseException;
import com.telsalix.hops.license.LicenseInfoCommand;
import com.telsalix.hops.license.LicensePaths;
import com.telsalix.hops.properties.HopsProperties;
import com.telsalix.hops.track.Tracking;
import com.telsalix.hops.track.TrackingException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Filter;
import spark.Request;
import spark.Response;
import spark.Spark;

/**
 * Global filters: trailing slash handling, checking that an endpoint is defined,
 * license evaluation and tracking initialisation.
 */

public class Filters
{
    private static final Logger LOGGER = LogManager.getLogger(Filters.class);
    private static final Set<String> DEFINED_PATHS = new HashSet<>();
    
    public static final Filter ADD_TRAILING_SLASH;
    public static final Filter CHECK_IF_ROUTABLE;
    public static final Filter EVALUATE_LICENSE;
    public static final Filter INIT_TRACKING;
    
    static {
        // Each enum array is rendered by List.toString as "[A, B]", the six renderings are joined
        // with commas and split, so "[/a/, /b/],[/c/]" gives "[/a/", " /b/]" and "[/c/]"; the next
        // line strips brackets and spaces to get /a/, /b/ and /c/, which relies on each enum's
        // toString being its path and on paths holding no commas, brackets or spaces.
        for(String path : (Arrays.asList(HopsPaths.values()).toString() 
                + "," + Arrays.asList(ActivationPaths.values()).toString() 
                + "," + Arrays.asList(AdminPaths.values()).toString() 
                + "," + Arrays.asList(ExpirationPaths.values()).toString() 
                + "," + Arrays.asList(LicensePaths.values()).toString()
                + "," + Arrays.asList(ErrorPaths.values()).toString()).split(","))
        {
            DEFINED_PATHS.add(path.replaceAll("[\\[\\] ]", ""));
        }
        // Spark's route overview, registered by HopsApplication when the debug routes are on.
        if (HopsProperties.getDebugRoutes())
        {
            DEFINED_PATHS.add("/debug/routeoverview/");
        }
        
        // Redirect paths without a trailing slash to the slashed form.
        ADD_TRAILING_SLASH = (Request req, Response res) -> {
            // Halts after the redirect, so no later filter or route runs. "/" already ends with a
            // slash.
            if (!req.pathInfo().endsWith("/"))
            {       
                res.redirect(req.pathInfo() + "/");
                Spark.halt();
            }
        };
    
        CHECK_IF_ROUTABLE = (Request req, Response res) -> {
            
            // Exact string match against pathInfo, so a request path is accepted only if it equals
            // a stored entry character for character, trailing slash included.
            if (!DEFINED_PATHS.contains(req.pathInfo()))
            {
                LOGGER.warn("Requested path does not exist - {}", req.pathInfo());
                // The session, created if absent, carries the exception across the redirect so the
                // separate 404 page request can read it.
                req.session(true).attribute("exception", new Exception("No such page - " + req.pathInfo()));
                res.redirect(ErrorPaths.NOT_FOUND_404.toString());
            }
        };
        
        EVALUATE_LICENSE = (Request req, Response res) -> {
            try
            {
                LOGGER.debug("Running evaluate license filter");        
                // Runs on every request; storing the license as a request attribute lets later
                // handlers in the same request read it.
                License license = new LicenseInfoCommand().runLicenseInfo();        
                req.attribute("license", license);   
                switch(license.getLicenseType())
                {
                case PRODUCTION:
                    Tracking.disable();
                    break;
                default:
                    Tracking.enable();
                    break;
                }
            }
            catch(LicenseException e)
            {
                LOGGER.error("Error encountered - redirect to error page", e);
                req.session(true).attribute("exception", e);        
                res.redirect(ErrorPaths.INTERNAL_SERVER_ERROR_500.toString());
            }    
        };
        
        INIT_TRACKING = (Request req, Response res) -> {
            try
            {
                // Failures are only logged, so the request continues on to the license filter and
                // the route.
                Tracking.init();
            }
            catch(TrackingException e)
            {
                LOGGER.error(e.getMessage(), e);
            }        
        };
    }
    
    /**
     * Configure global before and after filter handlers to be executed.
     */
    public static void configureGlobalFilters()
    {
        //Registering a before filter on all paths
        Spark.before("*", ADD_TRAILING_SLASH);
        // Before filters run in registration order: the slash redirect halts first, then tracking
        // is initialised before EVALUATE_LICENSE enables or disables it.
        Spark.before("*", INIT_TRACKING);
        Spark.before("*", EVALUATE_LICENSE);
        
        //Registering an after filter on all paths
        Spark.after("*", CHECK_IF_ROUTABLE);        
        LOGGER.debug("Paths mapped are {}", DEFINED_PATHS);
    }
}
