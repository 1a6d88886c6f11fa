/*
 * Runs the configured license-info command for the configured service and turns its output lines
 * into a License through LicenseParser.
 */
package com.telsalix.hops.license;

import com.telsalix.hops.HopsRoutable;
import com.telsalix.hops.config.HopsConfiguration;
import com.telsalix.hops.core.CommandExecutor;
import com.telsalix.hops.properties.HopsProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseInfoCommand implements CommandExecutor {

    /** The logger */
    private static final Logger LOGGER = LogManager.getLogger(LicenseInfoCommand.class);

    public License runLicenseInfo() throws LicenseException {

	List<String> buff = new ArrayList<>();

	try {
	    HopsConfiguration config = HopsRoutable.getHopsConfiguration();
	    // The property is a format template, and its placeholder receives the service name.
	    // Failures here or in execute become UNEXPECTED_ERROR, but parsing errors are not wrapped.
	    String command = String.format(HopsProperties.getLicenseInfoCommand(), config.getP4ServiceName());
	    buff = execute(command);
	} catch (Exception e) {
	    LOGGER.error("Failed to run license info.", e);
	    throw new LicenseException(LicenseException.Reason.UNEXPECTED_ERROR, e);
	}

	return LicenseParser.parseLicenseInfo(buff);
    }
}
