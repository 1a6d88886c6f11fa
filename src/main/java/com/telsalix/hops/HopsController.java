/*
 * Registers the main helix page routes and the feedback POST on the Spark router when constructed.
 * Each page handler checks the request's license, fills a model through PageHelper and names a
 * template from HopsPages. The feedback handler validates the submitter's email and sends the
 * name, email and text to Tracking as a feedback event. Any exception is passed to
 * redirectToError.
 */
package com.telsalix.hops;

import com.telsalix.hops.activation.ActivationPaths;
import com.telsalix.hops.core.PageHelper;
import com.telsalix.hops.expiration.ExpirationPaths;
import com.telsalix.hops.license.License;
import com.telsalix.hops.track.Tracking;
import com.telsalix.hops.validation.FieldValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.ModelAndView;
import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;
import spark.TemplateEngine;
import spark.TemplateViewRoute;

/**
 * A default controller needed to serve Views at the global helix endpoints.
 */
public class HopsController implements Controller {

    private static final Logger LOGGER = LogManager.getLogger(HopsController.class);

    /**
     * Construction registers routes on Spark's static router, so an instance is created only
     * during route setup (see HopsRoutable.addRoutes).
     */
    HopsController(TemplateEngine engine) {
        init(engine);
    }

    private void init(TemplateEngine engine) {
        LOGGER.info("Initialising the primary hops controller");
        // Six paths render the same index template; only the request itself, passed to PageHelper,
        // can tell them apart.
        Spark.get(HopsPaths.ROOT.toString(), serveIndexPage, engine);
        Spark.get(HopsPaths.HELIX.toString(), serveIndexPage, engine);
        Spark.get(HopsPaths.WELCOME.toString(), serveIndexPage, engine);
        Spark.get(HopsPaths.MANAGE.toString(), serveIndexPage, engine);
        Spark.get(HopsPaths.MANAGE_USERS.toString(), serveIndexPage, engine);
        Spark.get(HopsPaths.MANAGE_REVIEW.toString(), serveIndexPage, engine);
        Spark.get(HopsPaths.SETTINGS.toString(), serveSettingsPage, engine);
        Spark.get(HopsPaths.SETTINGS_INTEGS.toString(), serveSettingsPage, engine);
        Spark.get(HopsPaths.SETTINGS_SUPPORT.toString(), serveSettingsPage, engine);
        Spark.get(HopsPaths.DOWNLOAD.toString(), serveDownloadPage, engine);
        // The JSON transformer serializes the error map through Gson and writes the success String
        // unchanged.
        Spark.post(HopsPaths.FEEDBACK.toString(), sendFeedback, JSON);
    }

    /**
     * Views
     */
    private TemplateViewRoute serveIndexPage = (req, resp) -> {
        Map<String, Object> model = new HashMap<>();
        try {
            LOGGER.debug("Get request for {}.", req.pathInfo());
            // The license check runs before the model is filled, so starter and expired licenses
            // get their redirect first.
            validateRequest(req, resp);
            PageHelper.setCommonModelAttributes(model, req);
            LOGGER.info(model);
        } catch (Exception e) {
            // The exception is logged and stored in the session, and the method still falls
            // through to return the index view.
            redirectToError(e, req, resp);
        }
        return new ModelAndView(model, HopsPages.INDEX.toString());
    };

    private TemplateViewRoute serveSettingsPage = (req, resp) -> {
        Map<String, Object> map = new HashMap<>();
        try {
            LOGGER.debug("Get request for {}.", req.pathInfo());
            validateRequest(req, resp);
            PageHelper.setCommonModelAttributes(map, req);
        } catch (Exception e) {
            redirectToError(e, req, resp);
        }
        return new ModelAndView(map, HopsPages.SETTINGS.toString());
    };

    private TemplateViewRoute serveDownloadPage = (req, resp) -> {
        Map<String, Object> model = new HashMap<>();
        try {
            LOGGER.debug("Get request for {}.", req.pathInfo());
            validateRequest(req, resp);
            // The Referer header supplies the page's back link; it is null when the client sends
            // none, and HashMap accepts a null value.
            model.put("backUrl", req.headers("Referer"));
            PageHelper.setCommonModelAttributes(model, req);
        } catch (Exception e) {
            redirectToError(e, req, resp);
        }
        return new ModelAndView(model, HopsPages.DOWNLOAD.toString());
    };

    private Route sendFeedback = (Request req, Response resp) -> {
        LOGGER.debug("Post request to {}.", req.pathInfo());
        try {
            resp.type("application/json");
            resp.header("Connection", "close");
            Map<String, List<String>> messages = new HashMap<>();
            // Only the email is validated; the name and feedback text go to tracking as received,
            // possibly null.
            if (!FieldValidator.isEmailAddress(RequestParameter.getEmailAddress(req), messages)) {
                LOGGER.debug("Returning {} with {}.", 400, messages);
                resp.status(400);
                // FieldValidator has filled this map with per-field message lists, and it becomes
                // the JSON body with status 400.
                return messages;
            }
            Map<String, Object> data = new HashMap<>();
            // Payload keys are the Tracking.DataField constant names, so renaming those constants
            // changes the keys that are sent.
            data.put(Tracking.DataField.from_email.name(), RequestParameter.getEmailAddress(req));
            data.put(Tracking.DataField.from_name.name(), RequestParameter.getFeedbackSubmitter(req));
            data.put(Tracking.DataField.feedback.name(), RequestParameter.getFeedbackContent(req));
            Tracking.trackUdc(Tracking.Event.feedback.name(), data);
        } catch (Exception e) {
            redirectToError(e, req, resp);
        }
        resp.status(200);
        return "{\"message\":\"Success\"}";
    };

    /**
     * Redirects starter licenses to activation and expired licenses to the expiration page.
     */
    private void validateRequest(Request rq, Response rs) {
        License license = getLicense(rq);
        // A null license throws NullPointerException here, which each caller's catch block sends
        // to the error page; types other than the two below leave the response untouched.
        switch (license.getLicenseType()) {
            case STARTER:
                rs.redirect(ActivationPaths.ACTIVATE.toString());
                break;
            case EXPIRED:
                rs.redirect(ExpirationPaths.EXPIRED.toString());
                break;
            default:
                break;
        }
    }
}
