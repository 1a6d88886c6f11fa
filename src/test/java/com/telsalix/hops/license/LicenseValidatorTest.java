/*
 * Checks LicenseValidator.isValid on License objects built in memory with only a type and an
 * expiry set. The previous licence is the first argument and the new one is the second.
 */
package com.telsalix.hops.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.junit.jupiter.api.Test;

class LicenseValidatorTest {

    /**
     * An empty anonymous subclass is enough to create a validator, so isValid needs nothing
     * overridden.
     */
    private final LicenseValidator validator = new LicenseValidator() { };

    /**
     * The expiry is now minus the given number of days; 0 expires at the moment of the call.
     */
    private static License license(LicenseType type, int expiredDaysAgo) {
        License license = new License();
        license.setLicenseType(type);
        license.setLicenseExpiry(Date.from(Instant.now().minus(expiredDaysAgo, ChronoUnit.DAYS)));
        return license;
    }

    @Test
    void aStarterLicenseIsNeverInstalled() {
        assertFalse(validator.isValid(license(LicenseType.STARTER, 0), license(LicenseType.STARTER, 0)));
    }

    @Test
    void aSecondTrialNeedsTheFirstLongExpired() {
        assertTrue(validator.isValid(license(LicenseType.STARTER, 0), license(LicenseType.TRIAL, 0)));
        // A licence that expired 10 days ago blocks a new TRIAL, and one that expired 200 days ago
        // does not; the cut-off lies somewhere between.
        assertFalse(validator.isValid(license(LicenseType.EXPIRED, 10), license(LicenseType.TRIAL, 0)));
        assertTrue(validator.isValid(license(LicenseType.EXPIRED, 200), license(LicenseType.TRIAL, 0)));
    }

    @Test
    void productionAndFreeInstallsTakeOnlyProduction() {
        assertFalse(validator.isValid(license(LicenseType.PRODUCTION, 0), license(LicenseType.EXTENDED, 0)));
        assertFalse(validator.isValid(license(LicenseType.FREE, 0), license(LicenseType.EXTENDED, 0)));
        assertTrue(validator.isValid(license(LicenseType.FREE, 0), license(LicenseType.PRODUCTION, 0)));
        assertTrue(validator.isValid(license(LicenseType.TRIAL, 0), license(LicenseType.EXTENDED, 0)));
    }
}
