/*
 * Sends licences to the /license/ endpoint of the test server and checks the status and the
 * message. For refusals it also checks that the files under P4ROOT and INSTALL_DIR/licenses stay
 * as they were. Licences come from licenseOfType with an expiry in epoch seconds.
 */
package com.telsalix.hops.license;

import static com.telsalix.hops.HopsTestServer.INSTALL_DIR;
import static com.telsalix.hops.HopsTestServer.P4ROOT;
import static com.telsalix.hops.HopsTestServer.files;
import static com.telsalix.hops.HopsTestServer.license;
import static com.telsalix.hops.HopsTestServer.licenseOfType;
import static com.telsalix.hops.HopsTestServer.post;
import static com.telsalix.hops.HopsTestServer.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telsalix.hops.HopsTestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(HopsTestServer.class)
class LicenseControllerTest {

    /**
     * Epoch seconds one year ahead, so licences built with it are not expired.
     */
    private static final long IN_A_YEAR = System.currentTimeMillis() / 1000 + 365 * 86400L;

    @Test
    void aLicenseTheServiceRefusesIsNotInstalled() throws Exception {
        List<String> before = files(P4ROOT);
        HttpResponse<String> response = upload("/license/", "license", licenseOfType("PRODUCTION", IN_A_YEAR));
        assertEquals(500, response.statusCode());
        assertEquals("The license is not valid for this server.", response.body());
        // Comparing the whole P4ROOT listing before and after shows that the refusal wrote no file
        // there.
        assertEquals(before, files(P4ROOT));
        assertEquals(List.of(), files(INSTALL_DIR.resolve("licenses")));
    }

    @Test
    void theRulesRefuseAStarterOrAnExpiredLicenseAndKeepThePreviousOne() throws Exception {
        String previous = licenseOfType("TRIAL", IN_A_YEAR);
        license(previous);
        HttpResponse<String> starter = upload("/license/", "license", licenseOfType("STARTER", IN_A_YEAR));
        assertEquals(500, starter.statusCode());
        assertEquals("A STARTER license cannot replace a TRIAL license.", starter.body());
        // The installed TRIAL text must survive byte for byte after each refusal.
        assertEquals(previous, Files.readString(P4ROOT.resolve("license")));

        // 1600000000 epoch seconds is in the past; only the message is checked here, not the
        // status.
        HttpResponse<String> expired = upload("/license/", "license", licenseOfType("PRODUCTION", 1600000000L));
        assertEquals("The license has expired.", expired.body());
        assertEquals(previous, Files.readString(P4ROOT.resolve("license")));
    }

    @Test
    void anUploadWithoutTheLicensePartIsInvalid() throws Exception {
        // Sent with post rather than upload, the request gets a 400 with a JSON message instead of
        // the plain-text errors above.
        HttpResponse<String> response = post("/license/", "license", "Customer: x");
        assertEquals(400, response.statusCode());
        assertEquals("{\"message\":\"Upload invalid\"}", response.body());
    }
}
