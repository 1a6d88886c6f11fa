/*
 * Registers, from the constructor, a POST route that reads an uploaded multipart part named
 * "license" as UTF-8 text and passes it to LicenseManager.installLicense. The route replies 400
 * when the part cannot be read and 500 with the exception message when installation fails.
 * Otherwise it replies with a success message.
 */
package com.telsalix.hops.license;

import com.telsalix.hops.Controller;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Route;
import spark.Spark;

public class LicenseController implements Controller {

    private static final Logger LOGGER = LogManager.getLogger(LicenseController.class);

    public LicenseController() {
	init();
    }

    private void init() {

	LOGGER.info("Initialising the license controller");

	Spark.post(LicensePaths.UPLOAD.toString(), uploadLicense, JSON);
    }

    private Route uploadLicense = (req, resp) -> {

	LOGGER.debug("Post request for {}.", LicensePaths.UPLOAD);

	try {
	    String attribute = "org.eclipse.jetty.multipartConfig";

	    Part file = null;

	    // Jetty parses multipart bodies only when this attribute holds a config, and the config
	    // here spools uploads under the JVM temp directory.
	    if (req.raw().getAttribute(attribute) == null) {
		req.raw().setAttribute(attribute, new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
	    }

	    resp.type("application/json");
	    resp.header("Connection", "close");

	    try {
		file = req.raw().getPart("license");
	    } catch (ServletException e) {
		LOGGER.debug("Multipart upload invalid - file not present");
		resp.status(400);
		return "{\"message\":\"Upload invalid\"}";
	    }

	    String fileContent = IOUtils.toString(file.getInputStream(), "UTF-8");

	    try {
		new LicenseManager().installLicense(fileContent);
	    } catch (LicenseException le) {
		LOGGER.error("Exception installing license from uploaded file {}", le);
		resp.status(500);
		// Keeps the exception in the session, creating a session if none exists.
		req.session(true).attribute("exception", le);
		return le.getMessage();
	    }

	} catch (Exception e) {
	    redirectToError(e, req, resp);
	}
	resp.status(200);
	return "{\"message\":\"Success\"}";

    };

}
