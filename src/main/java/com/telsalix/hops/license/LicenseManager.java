/*
 * Installs an uploaded license in several steps. It backs up the current license file beside it
 * and writes the candidate in its place. It then checks the candidate with the license-info
 * command and restarts the server. On success it moves the backup to a timestamped archive and
 * updates usage tracking. init must run first in each install, because it sets the paths and the
 * info command that every other step uses. Failures before the restart undo the write through
 * restoreCopy.
 */
package com.telsalix.hops.license;

import com.telsalix.hops.HopsRoutable;
import com.telsalix.hops.config.HopsConfiguration;
import com.telsalix.hops.core.CommandException;
import com.telsalix.hops.core.CommandExecutor;
import com.telsalix.hops.properties.HopsProperties;
import com.telsalix.hops.track.Tracking;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseManager implements LicenseValidator, CommandExecutor {

    private static final Logger  LOGGER               = LogManager.getLogger(LicenseManager.class);

    private static final String  FILENAME_DATE_PATTERN = "yyyy-MM-dd.HHmmssSS";

    private Path                 licensePath;
    private Path                 tempPath;
    private Path                 archivePath;

    private LicenseInfoCommand   command;

    /**
     * The current license is read before any file changes, so it describes what was installed. If
     * the restart fails, the server restarts again after the restore. A second successful start
     * gives INVALID when the candidate's invalid message is non-null and LICENSE_UNCHANGED when it
     * is null. A failed second start also gives INVALID.
     */
    public void installLicense(String newLicenseString) throws LicenseException {
	init();
	License existingLicense = command.runLicenseInfo();
	License newLicense = validate(existingLicense, newLicenseString);
	boolean started = restartServer();
	if (started) {
	    archiveLicense();
	    setTracking(existingLicense, newLicense);
	} else {
	    // confirm the installation has actually failed by rerunning
	    // license-info
	    License uploadedLicense = new LicenseInfoCommand().runLicenseInfo();
	    // The restore comes after the rerun above, so uploadedLicense describes the candidate
	    // rather than the restored file.
	    restoreCopy();
	    started = restartServer();
	    if (started && uploadedLicense.getLicenseInvalid() != null) {
		throw new LicenseException(LicenseException.Reason.INVALID);
	    } else if (started && uploadedLicense.getLicenseInvalid() == null) {
		throw new LicenseException(LicenseException.Reason.LICENSE_UNCHANGED);
	    }
	    throw new LicenseException(LicenseException.Reason.INVALID);
	}
    }

    /**
     * Adds a slash only when the base lacks one, so a root of /srv/root gives /srv/root/license
     * and /srv/root/license.keep. The archive name is a millisecond timestamp taken once here,
     * which gives one archive name per install. The archive directory is created up front, and an
     * existing directory is not an error.
     */
    private void init() throws LicenseException {

	command = new LicenseInfoCommand();

	String installDir = HopsProperties.getInstallDir();
	String p4Root = HopsRoutable.getHopsConfiguration().getP4Root();

	boolean trailingSlash = p4Root.endsWith("/");
	String licenseFileName = trailingSlash ? "license" : "/license";
	String archivedLicenseName = new SimpleDateFormat(FILENAME_DATE_PATTERN).format(new Date());
	String tempLicenseName = trailingSlash ? "license.keep" : "/license.keep";
	String archivedLicenseDir = installDir.endsWith("/") ? "licenses/" : "/licenses/";

	this.licensePath = Paths.get(p4Root, licenseFileName);
	this.tempPath = Paths.get(p4Root, tempLicenseName);
	this.archivePath = Paths.get(installDir, archivedLicenseDir, archivedLicenseName);

	try {
	    Files.createDirectories(Paths.get(installDir, archivedLicenseDir));
	} catch (IOException e) {
	    throw new LicenseException(LicenseException.Reason.CANNOT_ARCHIVE, e);
	}
    }

    /**
     * Copying before writing makes the backup hold the previous license. A candidate the info
     * command cannot read is INVALID, and an EXPIRED one is refused. A STARTER candidate, or any
     * candidate when a license is already installed, must also pass isValid. Every refusal
     * restores the previous file first.
     */
    private License validate(License existingLicense, String newLicenseString) throws LicenseException {

	LOGGER.debug("New license: {}", newLicenseString);

	copyLicense();
	createNewLicense(newLicenseString);

	License newLicense;

	try {
	    newLicense = command.runLicenseInfo();
	} catch (Exception e) {
	    LOGGER.error("New license candidate [{}] failed license-info test", newLicenseString);
	    restoreCopy();
	    throw new LicenseException(LicenseException.Reason.INVALID);
	}

	if (LicenseType.EXPIRED.equals(newLicense.getLicenseType())) {
	    LOGGER.error("Cannot upload an expired license\n{}", newLicenseString);
	    restoreCopy();
	    throw new LicenseException(LicenseException.Reason.LICENSE_EXPIRED);
	} else if (LicenseType.STARTER.equals(newLicense.getLicenseType()) || existingLicense.isLicensed()) {
	    if (!isValid(existingLicense, newLicense)) {
		LOGGER.error("New license invalid\n{}\nwith existing license type [{}]", newLicenseString,
			existingLicense.getLicenseType().name());
		restoreCopy();
		throw new LicenseException(LicenseException.Reason.INVALID_LICENSE_TYPE, existingLicense.getLicenseType(),
			newLicense.getLicenseType());
	    }
	}

	return newLicense;
    }

    private void archiveLicense() throws LicenseException {
	if (Files.exists(tempPath)) {
	    String message = String.format("Moving [%s] to [%s]", tempPath.toAbsolutePath(), archivePath.toAbsolutePath());
	    try {
		LOGGER.debug(message);
		Files.move(tempPath, archivePath);
	    } catch (Exception e) {
		LOGGER.error("FAIL {}", message);
		throw new LicenseException(LicenseException.Reason.CANNOT_ARCHIVE, e);
	    }
	}
    }

    private void restoreCopy() throws LicenseException {
	// Without a backup there was no previous license, so the candidate is deleted instead. A
	// missing candidate then also ends in CANNOT_RESTORE.
	if (Files.exists(tempPath)) {
	    String message = String.format("Moving [%s] to [%s]", tempPath.toAbsolutePath(),
		    licensePath.toAbsolutePath());
	    try {
		LOGGER.debug(message);
		Files.move(tempPath, licensePath, StandardCopyOption.REPLACE_EXISTING);
	    } catch (Exception e) {
		LOGGER.error("FAIL {}", message);
		throw new LicenseException(LicenseException.Reason.CANNOT_RESTORE, e);
	    }
	} else {
	    String message = String.format("Deleting candidate [%s]", licensePath.toAbsolutePath());
	    try {
		LOGGER.debug(message);
		Files.delete(licensePath);
	    } catch (IOException e) {
		LOGGER.error("FAIL {}", message);
		throw new LicenseException(LicenseException.Reason.CANNOT_RESTORE, e);
	    }
	}
    }

    private void createNewLicense(String newLicenseString) throws LicenseException {
	String message = String.format("Writing license to [%s].", licensePath.toAbsolutePath());
	try {
	    LOGGER.debug(message);
	    // Each piece split on the platform line separator is written as its own line, so the file
	    // ends with a separator.
	    Files.write(licensePath, Arrays.asList(newLicenseString.split(System.getProperty("line.separator"))));
	} catch (Exception e) {
	    LOGGER.error("FAIL {}", message);
	    throw new LicenseException(LicenseException.Reason.CANNOT_WRITE, e);
	}
    }

    private void copyLicense() throws LicenseException {
	if (Files.exists(licensePath)) {
	    String message = String.format("Copying [%s] to [%s]", licensePath.toAbsolutePath(),
		    tempPath.toAbsolutePath());
	    LOGGER.debug(message);
	    // Opening the stream creates or truncates license.keep, which overwrites any old backup.
	    try (OutputStream os = Files.newOutputStream(tempPath);) {
		Files.copy(licensePath, os);
	    } catch (Exception e) {
		LOGGER.error("FAIL {}", message);
		throw new LicenseException(LicenseException.Reason.CANNOT_COPY, e);
	    }
	}
    }

    /**
     * Returns false only on a CommandException. Any other exception propagates.
     */
    private boolean restartServer() {
	boolean result = false;
	HopsConfiguration config = HopsRoutable.getHopsConfiguration();
	String command = String.format(HopsProperties.getP4dctlCommand(), "restart", config.getP4ServiceName());
	LOGGER.debug("Command is [{}]", command);
	try {
	    execute(command);
	    result = true;
	} catch (CommandException e) {
	    LOGGER.error(e);
	}
	return result;
    }

    /**
     * This runs after the restart and archive, so an exception here reports UNEXPECTED_ERROR
     * although the new license is already in place. Any non-PRODUCTION type enables tracking and
     * tracks the upload.
     */
    private void setTracking(License existingLicense, License newLicense) throws LicenseException {
	try {
	    String message = "{} tracking for license type {}.";
	    if (LicenseType.PRODUCTION.equals(newLicense.getLicenseType())) {
		if (!LicenseType.PRODUCTION.equals(existingLicense.getLicenseType())) {
		    // since we are going from a non-production to production
		    // license type so tracking needs to be disabled
		    // but we track here anyway
		    trackLicenseUpload(newLicense);
		}
		Tracking.disable();
		LOGGER.debug(message, "Disabled", LicenseType.PRODUCTION.name());
	    } else {
		Tracking.enable();
		LOGGER.debug(message, "Enabled", newLicense.getLicenseType().name());
		trackLicenseUpload(newLicense);
	    }
	} catch (Exception e) {
	    throw new LicenseException(LicenseException.Reason.UNEXPECTED_ERROR, e);
	}
    }

    private void trackLicenseUpload(License newLicense) {
	LOGGER.debug("Tracking license upload to UDC");
	Map<String, Object> data = new HashMap<String, Object>();
	// A null expiry throws here, outside the try below, and setTracking then wraps it as
	// UNEXPECTED_ERROR.
	data.put(Tracking.DataField.expires.name(),
		new SimpleDateFormat(FILENAME_DATE_PATTERN).format(newLicense.getLicenseExpiry()));
	data.put(Tracking.DataField.type.name(), newLicense.getLicenseType().name());
	data.put(Tracking.DataField.users.name(), newLicense.getUserLimit());
	try {
	    Tracking.trackUdc(Tracking.Event.newlicense.name(), data);
	    LOGGER.debug("Upload license of type [{}] has been tracked", newLicense.getLicenseType().name());
	} catch (Exception e) {
	    LOGGER.error("Failed to track license upload", e);
	}
    }
}
