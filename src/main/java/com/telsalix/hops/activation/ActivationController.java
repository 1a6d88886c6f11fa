/*
 * Serves the license activation page and handles its form post. The GET handler fills the model
 * with the server's IP address, the field validation patterns and the configured super user and
 * password. The POST handler validates the email and IP, requests a license from Salesforce with
 * those values and the configured track id, and installs the result through LicenseManager. Both
 * handlers first redirect when the license is already active or expired. A failed POST returns
 * status 500 with a JSON map naming the source, code and message.
 */
package com.telsalix.hops.activation;

import com.telsalix.hops.Controller;
import com.telsalix.hops.HopsPaths;
import com.telsalix.hops.HopsRoutable;
import com.telsalix.hops.RequestParameter;
import com.telsalix.hops.api.http.salesforce.SalesForce;
import com.telsalix.hops.api.http.salesforce.SalesForceException;
import com.telsalix.hops.core.IpAddress;
import com.telsalix.hops.core.PageHelper;
import com.telsalix.hops.expiration.ExpirationPaths;
import com.telsalix.hops.license.License;
import com.telsalix.hops.license.LicenseException;
import com.telsalix.hops.license.LicenseManager;
import com.telsalix.hops.validation.FieldValidator;

import java.util.Arrays;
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
 * Activation controller handles activation endpoints
 */
public class ActivationController implements Controller{

    private static final Logger LOGGER =
            LogManager.getLogger(ActivationController.class);

    public ActivationController(TemplateEngine engine) {
        init(engine);
    }

    private void init(TemplateEngine templateEngine) {
        LOGGER.info("Initialising the activation controller");
        Spark.get(ActivationPaths.ACTIVATE.toString(), serveActivatePage, templateEngine);
        Spark.post(ActivationPaths.ACTIVATE.toString(), installLicense, JSON);
    }

    private TemplateViewRoute serveActivatePage = (Request req, Response resp) -> {
        Map<String, Object> model = null;
        try {
            LOGGER.debug("Get request for {}.", ActivationPaths.ACTIVATE);
            validateRequest(req, resp);
            model = new HashMap<>();
            PageHelper.setCommonModelAttributes(model, req);
            model.put(RequestParameter.IPADDRESS.getParameterName(), IpAddress.getIPAddress());
            model.put("ip_validation_pattern", FieldValidator.getIPAddressPattern());
            model.put("email_validation_pattern", FieldValidator.getEmailAddressPattern());
            // The pattern array is turned into a single List.toString string, e.g. two patterns
            // give "[p1, p2]".
            model.put("password_validation_patterns", Arrays.asList(FieldValidator.getPasswordFieldPatterns()).toString());
            // The configured password is stored under "super_password", the same name the POST
            // parameter uses.
            model.put(RequestParameter.P4_SUPER_PASSWORD.getParameterName(), HopsRoutable.getHopsConfiguration().getP4SuperPassword());
            model.put("super_username", HopsRoutable.getHopsConfiguration().getP4SuperUser());
        } catch (Exception e) {
            redirectToError(e, req, resp);
        }
        return new ModelAndView(model, ActivatePages.INDEX.toString());
    };

    private Route installLicense = (Request req, Response resp) -> {

        LOGGER.debug("Post request to {}.", req.pathInfo());

        String responseBody = "{\"message\":\"Success\"}";
        try {
            // first validate that fields are valid
            Map<String, List<String>> errorMessages = new HashMap<>();
            // The license check runs before the content type is set and before any field
            // validation.
            validateRequest(req, resp);
            resp.type("application/json");
            resp.header("Connection", "close");
            LOGGER.debug("Validate request parameters {}", req.queryParams());
            // areFieldsValid checks both fields even when the first fails, so errorMessages
            // collects every problem before the 400 is returned.
            if (!areFieldsValid(req, errorMessages)) {
                LOGGER.debug("Returning {} with {}.", 400, errorMessages);
                resp.status(400);
                return errorMessages;
            }
            // Now run a salesforce request to get a license
            LOGGER.debug("Installing a license from salesforce");
            // The email is the trimmed value, the IP is passed as given, and the track id comes
            // from configuration; the returned license goes straight to installLicense.
            new LicenseManager().installLicense(
                    SalesForce.getLicense(
                            RequestParameter.getEmailAddress(req), RequestParameter.getIpAddress(req), HopsRoutable.getHopsConfiguration().getHopsTrackId()
                    ));
        } catch (SalesForceException sfe) {
            LOGGER.error("Failed to get a license from Salesforce: {}", sfe);
            resp.status(500);
            req.session(true).attribute("exception", sfe);
            // After JSON serialization this gives e.g. {"from":"salesforce","code":…,"message":…}
            // with status 500.
            return buildReturnMap("salesforce", sfe.getErrorCode().toString(),
                    sfe.getMessage());
        } catch (LicenseException le) {
            LOGGER.error("Exception installing license: {}", le);
            resp.status(500);
            req.session(true).attribute("exception", le);
            return buildReturnMap("hops", le.getReason().toString(),
                    le.getMessage());
        } catch (Exception e) {
            LOGGER.error("Exception installing license: {}", e);
            resp.status(500);
            req.session(true).attribute("exception", e);
            // A generic failure has no code, so buildReturnMap turns the null into an empty
            // string.
            return buildReturnMap("error", null, e.getMessage());
        }
        // The body is set directly and also returned; the returned String passes through the JSON
        // transformer unchanged.
        resp.body(responseBody);
        resp.status(200);
        return responseBody;
    };

    /**
     * Redirects away from activation when the license is already active or has expired.
     */
    private void validateRequest(Request rq, Response rs) {
        LOGGER.debug("Checking that {}:{} is an appropriate path for me.", rq.requestMethod(), rq.pathInfo());
        License license = getLicense(rq);
        LOGGER.debug("License is of type {}.", license.getLicenseType());
        // There is no default branch: STARTER and any type not listed get no redirect, and
        // activation goes ahead.
        switch (license.getLicenseType()) {
            case PRODUCTION:
            case FREE:
            case EXTENDED:
            case TRIAL:
                LOGGER.debug("Redirecting to {}", HopsPaths.HELIX);
                rs.redirect(HopsPaths.HELIX.toString());
                break;
            case EXPIRED:
                LOGGER.debug("Redirecting to {}", ExpirationPaths.EXPIRED);
                rs.redirect(ExpirationPaths.EXPIRED.toString());
                break;
        }
        LOGGER.debug("Continuing with {}:{}.", rq.requestMethod(), rq.pathInfo());
    }


    /**
     * Both validators are called without short-circuiting, so each can add its own messages to the
     * shared map.
     */
    private boolean areFieldsValid(Request req, Map<String, List<String>> messages) {
        boolean areValid = true;
        if (!FieldValidator
                .isEmailAddress(RequestParameter.getEmailAddress(req), messages)) {
            areValid = false;
        }
        if (!FieldValidator
                .isSuitableIPAddress(RequestParameter.getIpAddress(req), true, messages)) {
            areValid = false;
        }
        return areValid;
    }

    /**
     * Any null argument becomes an empty string so every key is present, e.g. ("error", null,
     * null) gives from "error" with an empty code and message.
     */
    private Map<String, String> buildReturnMap(String from, String code, String message) {
        Map<String, String> responseMap = new HashMap<>();
        responseMap.put("from", from != null ? from : "");
        responseMap.put("code", code != null ? code : "");
        responseMap.put("message", message != null ? message : "");
        return responseMap;
    }
}
