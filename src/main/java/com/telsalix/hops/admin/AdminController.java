/*
 * Exposes two JSON admin endpoints on Spark: one returns Perforce server info and one changes the
 * configured Perforce super user's password. Both routes are registered in the constructor, so
 * they exist once an instance is built with a template engine. Each route marks its response as
 * JSON and asks for the connection to be closed. Perforce or URI errors give a 500 and are stored
 * in the session under "exception". Other exceptions are handed to redirectToError.
 */
package com.telsalix.hops.admin;

import com.telsalix.hops.Controller;
import com.telsalix.hops.HopsPaths;
import com.telsalix.hops.HopsRoutable;
import com.telsalix.hops.RequestParameter;
import com.telsalix.hops.activation.ActivationPaths;
import com.telsalix.hops.api.p4.P4Server;
import com.telsalix.hops.api.p4.P4User;
import com.telsalix.hops.core.IpAddress;
import com.telsalix.hops.core.P4DInfo;
import com.telsalix.hops.expiration.ExpirationPaths;
import com.telsalix.hops.license.License;
import com.telsalix.hops.validation.FieldValidator;
import com.telsalix.p4java.exception.P4JavaException;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;
import spark.TemplateEngine;

public class AdminController implements Controller {

    /**
     * Logger for this class
     */
    private static final Logger LOGGER = LogManager.getLogger(AdminController.class);

    /**
     * The engine is passed to init, but init only uses it to log and register routes; registration
     * happens as a side effect of construction.
     */
    public AdminController(TemplateEngine engine) {
        init(engine);
    }

    private void init(TemplateEngine engine) {

        LOGGER.info("Initialising the primary hops controller");

        // Routes resolve to "/reset-password/" (POST) and "/p4-info/" (GET) through
        // AdminPaths.toString().
        Spark.post(AdminPaths.RESETPASSWORD.toString(), resetPassword, JSON);
        Spark.get(AdminPaths.P4INFO.toString(), getInfo, JSON);

    }

    private Route getInfo = (Request req, Response resp) -> {
        LOGGER.debug("Get request to {}.", req.pathInfo());
        try {
            // Define what we are going to return
            resp.type("application/json");

            // Close the connection
            resp.header("Connection", "close");

            // Status 200 is set before the server call; the catch blocks overwrite it with 500
            // when the call fails.
            resp.status(200);

            LOGGER.debug("Running P4 info.");
            return P4Server.getInfo();

        } catch (P4JavaException | URISyntaxException p4e) {
            LOGGER.error(p4e);
            resp.status(500);
            // session(true) creates a session if none exists, so the exception can be stored even
            // on a first request.
            req.session(true).attribute("exception", p4e);
            // A fallback model is returned in place of live server info: the P4DInfo map plus host
            // addresses under the "ipaddresses" key.
            Map<String, Object> model = new P4DInfo().toMap();
            model.put("ipaddresses", IpAddress.getHostAddresses(true));
            return model;
        } catch (Exception e) {
            redirectToError(e, req, resp);
            // This fixed JSON message is returned after the redirect has been issued.
            return "{\"message\":\"Nothing to return.\"}";
        }
    };

    private Route resetPassword = (Request req, Response resp) -> {

        LOGGER.debug("Post request to {}.", req.pathInfo());

        try {

            // Define what we are going to return
            resp.type("application/json");

            // Close the connection
            resp.header("Connection", "close");

            // Create our model and messages
            Map<String, List<String>> messages = new HashMap<>();

            // Check if the password is valid.
            if (!FieldValidator.isPasswordValid(RequestParameter.getPassword(req), messages)) {
                // The validator fills messages with field-to-errors lists, and that map is
                // returned as the 400 body.
                LOGGER.debug("Returning {} with {}.", 400, messages);
                resp.status(400);
                return messages;
            }

            // Get the password and change it.
            LOGGER.debug("Updating the Perforce password for {}.", HopsRoutable.getHopsConfiguration().getP4SuperUser());
            // Authenticates as the configured super user with the stored password, then sets the
            // password taken from the request; the request parameter is read again here rather
            // than reused from the check.
            P4User.changePassword(
                    HopsRoutable.getHopsConfiguration().getP4SuperUser(),
                    HopsRoutable.getHopsConfiguration().getP4SuperPassword(),
                    RequestParameter.getPassword(req)
            );

        } catch (P4JavaException | URISyntaxException p4e) {
            LOGGER.error(p4e);
            resp.status(500);
            req.session(true).attribute("exception", p4e);
            // On a Perforce failure the body is the exception's localized message, not a JSON
            // object.
            return p4e.getLocalizedMessage();
        } catch (Exception e) {
            redirectToError(e, req, resp);
        }

        // The success JSON is both set on the response body and returned from the route.
        resp.body("{\"message\":\"Success\"}");
        resp.status(200);
        return "{\"message\":\"Success\"}";
    };

    /**
     * Maps the license type to a redirect: STARTER goes to activation, EXPIRED to the expiration
     * page, TRIAL is left untouched, and any other type goes to the HELIX path.
     */
    private void validateRequest(Request rq, Response rs) {
        License license = getLicense(rq);
        switch (license.getLicenseType()) {
            case STARTER: // Starter Edition
                rs.redirect(ActivationPaths.ACTIVATE.toString());
                break;
            case EXPIRED: // Expired
                rs.redirect(ExpirationPaths.EXPIRED.toString());
                break;
            case TRIAL:
                break;
            default:
                rs.redirect(HopsPaths.HELIX.toString());
                break;
        }
    }

}
