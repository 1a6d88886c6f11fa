/*
 * Tests the activation page and form against a STARTER licence installed before each test. They
 * check the form's contents, field validation and how a refusal from the licence service is
 * reported.
 */
package com.telsalix.hops.activation;

import static com.telsalix.hops.HopsTestServer.P4ROOT;
import static com.telsalix.hops.HopsTestServer.get;
import static com.telsalix.hops.HopsTestServer.license;
import static com.telsalix.hops.HopsTestServer.licenseOfType;
import static com.telsalix.hops.HopsTestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalix.hops.HopsTestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(HopsTestServer.class)
class ActivationControllerTest {

    /**
     * Expires one day after class load, keeping this licence unexpired for the test run.
     */
    private static final String STARTER = licenseOfType("STARTER", System.currentTimeMillis() / 1000 + 86400);

    @BeforeEach
    void starter() throws Exception {
        license(STARTER);
    }

    @Test
    void activationPageOffersTheForm() throws Exception {
        HttpResponse<String> page = get("/activate/");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<code id=\"super-username\">super</code>"), page.body());
        // The form's pattern attribute is expected to begin like FieldValidator's IP address
        // pattern.
        assertTrue(page.body().contains("name=\"ipaddress\" required=\"required\" pattern=\"((25[0-5]"), page.body());
    }

    @Test
    void invalidFieldsAreRefused() throws Exception {
        HttpResponse<String> response = post("/activate/", "email_address", "nobody", "ipaddress", "224.0.0.1");
        assertEquals(400, response.statusCode());
        assertEquals("{\"ipaddress\":[\"Enter a suitable IPv4 address.\"],\"email_address\":[\"Enter a valid email address.\"]}", response.body());
    }

    @Test
    void theLicenseServersRefusalIsReported() throws Exception {
        HttpResponse<String> response = post("/activate/", "email_address", "ann@example.com", "ipaddress", "127.0.0.1");
        assertEquals(500, response.statusCode());
        assertTrue(response.body().contains("\"from\":\"salesforce\""), response.body());
        assertTrue(response.body().contains("\"code\":\"403\""), response.body());
        assertTrue(response.body().contains("email\\u003dann@example.com"), response.body());
        // The installed licence stays as it was after the refusal.
        assertEquals(STARTER, Files.readString(P4ROOT.resolve("license")));
    }
}
