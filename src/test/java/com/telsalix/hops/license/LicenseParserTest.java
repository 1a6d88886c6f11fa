/*
 * Feeds licence text and licence-info lines straight to the static methods of LicenseParser, with
 * no server involved.
 */
package com.telsalix.hops.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class LicenseParserTest {

    @Test
    void aLicenseFileIsReadWithoutComments() throws Exception {
        // Whole-line # comments and trailing // or # comments are expected to be dropped, while
        // the double space inside the customer name is kept; "Users: 1 0" is expected to read as
        // 10.
        License license = LicenseParser.parseLicense("# a licence\nCustomer: Big  Co [EXTENDED] // note\n"
                + "Users: 1 0\n License-Expires: 86400\nIPaddress: 10.0.0.1 #x\n");
        assertTrue(license.isLicensed());
        assertEquals(LicenseType.EXTENDED, license.getLicenseType());
        assertEquals("Big  Co [EXTENDED]", license.getCustomer());
        assertEquals(10, license.getUserLimit());
        assertEquals(null, license.getLicenseExpiry());
        assertEquals("10.0.0.1", license.getIpAddress());
    }

    @Test
    void licenseInfoMapsUnlimitedAndUnknownFields() throws Exception {
        // Each line has the form "... key value"; unlimited becomes -1, the unknown field is
        // skipped without error, and zero seconds remaining gives EXPIRED.
        License license = LicenseParser.parseLicenseInfo(List.of("... customer Acme Inc", "... fileLimit unlimited",
                "... noSuchField 3", "... licenseTimeRemaining 0"));
        assertEquals(LicenseType.EXPIRED, license.getLicenseType());
        assertEquals("Acme Inc", license.getCustomer());
        assertEquals(-1, license.getFileLimit());
    }
}
