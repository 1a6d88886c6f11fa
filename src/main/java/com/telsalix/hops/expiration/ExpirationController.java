/*
 * Serves the license expired page. Each request first checks the license type on the request and
 * redirects some installations elsewhere. It then builds the model with the offsets, the back link
 * and the common attributes, and renders the expiration template. Any exception goes to
 * redirectToError, and the page is still returned with whatever model exists, which is null if the
 * failure came before the map was created.
 */
package com.telsalix.hops.expiration;

import com.google.gson.Gson;
import com.telsalix.hops.Controller;
import com.telsalix.hops.HopsPaths;
import com.telsalix.hops.activation.ActivationPaths;
import com.telsalix.hops.core.PageHelper;
import com.telsalix.hops.license.License;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.ModelAndView;
import spark.Request;
import spark.Response;
import spark.Spark;
import spark.TemplateEngine;
import spark.TemplateViewRoute;

/**
 * Endpoints for the license expiration page.
 */
public class ExpirationController implements Controller {

    private static final Logger LOGGER = LogManager.getLogger(ExpirationController.class);

    public ExpirationController(final TemplateEngine engine) {
        init(engine);
    }

    private void init(final TemplateEngine engine) {
        LOGGER.info("Initialising the expiration controller");

        Spark.get(ExpirationPaths.EXPIRED.toString(), serveExpiredPage, engine);
    }

    private TemplateViewRoute serveExpiredPage = (req, resp) -> {
        Map<String, Object> modelMap = null;
        try {
            Gson jsonTransformer = new Gson();
            LOGGER.debug("Get request for {}.", ExpirationPaths.EXPIRED);
            // Validation runs before the model map is created, so an exception here leaves
            // modelMap null.
            validateRequest(req, resp);
            modelMap = new HashMap<>();
            modelMap.put("offsets", jsonTransformer.toJson(PageHelper.getOffsets()));
            // The Referer is stored as is and may be null here.
            modelMap.put("backUrl", req.headers("Referer"));
            PageHelper.setCommonModelAttributes(modelMap, req);
        } catch (Exception e) {
            redirectToError(e, req, resp);
        }
        return new ModelAndView(modelMap, ExpirePages.INDEX.toString());
    };

    /**
     * Starter installations are redirected to the activation page, licensed ones to Helix.
     */
    private void validateRequest(final Request rq, final Response rs) {
        License license = getLicense(rq);
        // A null license or license type throws here and is handled by the route's catch block.
        switch (license.getLicenseType()) {
            case STARTER:
                rs.redirect(ActivationPaths.ACTIVATE.toString());
                break;
            case FREE:
            case TRIAL:
            case PRODUCTION:
            case EXTENDED:
                rs.redirect(HopsPaths.HELIX.toString());
                break;
            // Any other license type gets no redirect and falls through to the expired page.
            default:
                break;
        }
    }
}
