/*
 * Default methods deciding whether a newly supplied license may replace the existing one. isValid
 * checks the new type against the existing type in a fixed order, and the first matching rule
 * wins. A new TRIAL over a non-STARTER license is allowed only when isOlderThan finds that the
 * existing license expired more than the configured number of days ago.
 */
package com.telsalix.hops.license;

import com.telsalix.hops.properties.HopsProperties;

import java.time.ZonedDateTime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface LicenseValidator {

    public static final Logger LOGGER = LogManager.getLogger(LicenseValidator.class);

    /**
     * The cutoff is now with the hour set to zero (minutes and seconds kept), minus numberOfDays,
     * e.g. 30 days back; the result is true only for a non-null license whose non-null expiry is
     * strictly before that cutoff.
     */
    default boolean isOlderThan(final License license, final int numberOfDays)
    {
        ZonedDateTime now = ZonedDateTime.now().withHour(0);
        ZonedDateTime xDaysAgo = now.plusDays(-numberOfDays);
        return license != null && license.getLicenseExpiry() != null && license.getLicenseExpiry().toInstant().isBefore(xDaysAgo.toInstant());
    }

    /**
     * Both licenses and their types must be non-null, because the debug line reads them before any
     * rule runs.
     */
    default boolean isValid(final License existingLicense, final License newLicense)
    {
        boolean valid = true;
        LOGGER.debug(String.format("Validating existing license type [%s] against new type [%s]", 
            existingLicense.getLicenseType().name(),
            newLicense.getLicenseType().name()));
        
        if (LicenseType.STARTER.equals(newLicense.getLicenseType()))
        {
            valid = false;
            LOGGER.error("Cannot install a starter license");
        }
        else if (LicenseType.TRIAL.equals(newLicense.getLicenseType()) && !LicenseType.STARTER.equals(existingLicense.getLicenseType()))
        {
            valid = isOlderThan(existingLicense, HopsProperties.getAllowedLicenseAgeDays());
            LOGGER.error("Cannot install a second Trial license");
        }
        else if (!LicenseType.PRODUCTION.equals(newLicense.getLicenseType())
                && LicenseType.PRODUCTION.equals(existingLicense.getLicenseType()))
        {
            valid = false;
            LOGGER.error("Cannot install a non-Production license");
        }
        else if (!LicenseType.PRODUCTION.equals(newLicense.getLicenseType())
                && LicenseType.FREE.equals(existingLicense.getLicenseType()))
        {
            valid = false;
            LOGGER.error("Cannot upgrade to a non-Production license");
        }
        LOGGER.debug("License " + (valid ? "passed" : "failed") + " validation.");
        return valid;
    }

}
