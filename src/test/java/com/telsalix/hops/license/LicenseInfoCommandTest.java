/*
 * Runs LicenseInfoCommand against the test server's licence file and checks the License it builds.
 * It covers the defaults when no licence is installed, the fields of an installed TRIAL, and which
 * types turn EXPIRED once past their expiry.
 */
package com.telsalix.hops.license;

import static com.telsalix.hops.HopsTestServer.license;
import static com.telsalix.hops.HopsTestServer.licenseOfType;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalix.hops.HopsTestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(HopsTestServer.class)
class LicenseInfoCommandTest {

    @Test
    void noLicenseFileIsAnUnlicensedServer() throws Exception {
        License license = new LicenseInfoCommand().runLicenseInfo();
        assertFalse(license.isLicensed());
        assertEquals(LicenseType.FREE, license.getLicenseType());
        // With no licence the user count is expected to be 1, not 0.
        assertEquals(1, license.getUserCount());
    }

    @Test
    void aLicenseFileIsReadWithItsType() throws Exception {
        // Ten days ahead in epoch seconds; getLicenseExpiry is in milliseconds, hence the factor
        // of 1000 below.
        long expires = System.currentTimeMillis() / 1000 + 10 * 86400;
        license(licenseOfType("TRIAL", expires));
        License license = new LicenseInfoCommand().runLicenseInfo();
        assertTrue(license.isLicensed());
        assertEquals(LicenseType.TRIAL, license.getLicenseType());
        assertEquals(25, license.getUserLimit());
        assertEquals(expires * 1000, license.getLicenseExpiry().getTime());
        // Nine days rather than ten leaves room for the time that passes during the test.
        assertTrue(license.getLicenseSecondsRemaining() > 9 * 86400);
        assertNotNull(license.getLicenseInvalid());
    }

    @Test
    void aLicensePastItsExpiryIsExpiredButAStarterNeverIs() throws Exception {
        license(licenseOfType("TRIAL", 1600000000L));
        assertEquals(LicenseType.EXPIRED, new LicenseInfoCommand().runLicenseInfo().getLicenseType());
        // This licence has the same past expiry as the TRIAL, yet the STARTER type is kept.
        license(licenseOfType("STARTER", 1600000000L));
        assertEquals(LicenseType.STARTER, new LicenseInfoCommand().runLicenseInfo().getLicenseType());
    }
}
