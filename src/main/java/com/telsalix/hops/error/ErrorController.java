/*
 * Registers GET routes for four error paths and renders all of them with one error template,
 * changing only the type value. Each request builds a model with the session's exception message,
 * a back link, a status taken from the last path segment and the time zone offsets, then adds the
 * common attributes. A failure while adding those is ignored, so the error page still renders with
 * the entries already set.
 */
package com.telsalix.hops.error;

import com.google.gson.Gson;
import com.telsalix.hops.Controller;
import com.telsalix.hops.core.PageHelper;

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
 * HTTP methods for errors.
 */
public class ErrorController implements Controller {

    private static final Logger LOGGER = LogManager.getLogger(ErrorController.class);

    public ErrorController(final TemplateEngine engine) {
        // The routes are registered when the object is built; the route fields below are
        // initialised before this constructor body runs, so they are set when init uses them.
        init(engine);
    }

    private void init(final TemplateEngine engine) {
        LOGGER.info("Initialising the hops error page controller");
        Spark.get(ErrorPaths.INTERNAL_SERVER_ERROR_500.toString(), serveErrorPage, engine);
        Spark.get(ErrorPaths.NOT_FOUND_404.toString(), serveErrorPage, engine);
        Spark.get(ErrorPaths.PASSWORD.toString(), servePasswordErrorPage, engine);
        Spark.get(ErrorPaths.SALESFORCE.toString(), serveNetworkErrorPage, engine);
    }

    private TemplateViewRoute serveErrorPage = (req, resp) -> getModelAndErrorView("status", req, resp);
    private TemplateViewRoute serveNetworkErrorPage = (req, resp) -> getModelAndErrorView("salesforce-io", req, resp);
    private TemplateViewRoute servePasswordErrorPage = (req, resp) -> getModelAndErrorView("password", req, resp);

    private ModelAndView getModelAndErrorView(final String type, final Request req, final Response resp) {
        Gson jsonTransformer = new Gson();
        LOGGER.debug("Get request for {}.", req.pathInfo());
        Map<String, Object> model = new HashMap<>();
        Map<String, String> messages = new HashMap<>();
        PageHelper.setExceptionMessage(messages, req);
        model.put("context", "hops");

        // set the back url
        String backUrl = req.headers("Referer");
        // A missing Referer, or one that is itself an error page, becomes "/", so the back link
        // does not lead into another error page.
        model.put("backUrl", (backUrl == null || backUrl.indexOf("/error") > -1) ? "/" : backUrl);
        model.put("status", getStatus(req.pathInfo()));
        model.put("type", type);
        model.put("offsets", jsonTransformer.toJson(PageHelper.getOffsets()));
        model.put("messages", messages);
        try {
            // The common attributes also write an "offsets" entry with the same JSON. Any failure,
            // such as a null license, leaves only the entries added before it.
            PageHelper.setCommonModelAttributes(model, req);
        } catch (Exception e) {
            // do nothing
        }
        // render the error page
        return new ModelAndView(model, ErrorPages.INDEX.toString());
    }

    private String getStatus(final String path) {
        // Trailing empty strings are dropped, so "/errors/404/" gives "404" and
        // "/errors/password/" gives "password"; "/" splits to an empty array and gives "0".
        String[] pathElements = path.split("/");
        if (pathElements.length > 1) {
            return pathElements[pathElements.length - 1];
        }
        return "0";
    }
}
