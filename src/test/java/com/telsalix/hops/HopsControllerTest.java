/*
 * End-to-end tests that send real HTTP requests to the shared Hops instance HopsTestServer runs.
 * They check rendered pages, the redirects for licence states and unknown paths, and the feedback
 * form's event. Because the extension removes the licence after each test, a test that installs
 * one doesn't affect the others.
 */
package com.telsalix.hops;

import static com.telsalix.hops.HopsTestServer.events;
import static com.telsalix.hops.HopsTestServer.get;
import static com.telsalix.hops.HopsTestServer.license;
import static com.telsalix.hops.HopsTestServer.licenseOfType;
import static com.telsalix.hops.HopsTestServer.location;
import static com.telsalix.hops.HopsTestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(HopsTestServer.class)
class HopsControllerTest {

    /**
     * Epoch seconds a year from the class's load time, in the same unit that licenseOfType writes.
     */
    private static final long IN_A_YEAR = System.currentTimeMillis() / 1000 + 365 * 86400L;

    @Test
    void indexPageShowsTheUnlicensedServer() throws Exception {
        HttpResponse<String> response = get("/helix/");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("<td id=\"license-type\">FREE</td>"), response.body());
        assertTrue(response.body().contains("<code id=\"external-ip\">ssl:"), response.body());
    }

    @Test
    void settingsAndDownloadPagesRender() throws Exception {
        for (String path : new String[] { "/helix/settings/", "/helix/settings/support/" }) {
            HttpResponse<String> settings = get(path);
            assertEquals(200, settings.statusCode(), path);
            assertTrue(settings.body().contains("<td id=\"p4port\">localhost:" + HopsTestServer.vcsPort() + "</td>"), settings.body());
            assertTrue(settings.body().contains("action=\"/license/\""), settings.body());
        }
        HttpResponse<String> download = get("/helix/download/");
        assertEquals(200, download.statusCode());
        assertTrue(download.body().contains("<code id=\"external-ip\">ssl:"), download.body());
    }

    @Test
    void starterAndExpiredLicensesAreSentAway() throws Exception {
        // A STARTER licence that is still valid sends the index page to activation.
        license(licenseOfType("STARTER", IN_A_YEAR));
        assertEquals("/activate/", location(get("/helix/")));
        // An expiry far in the past; the expired page is expected to show its year.
        license(licenseOfType("TRIAL", 1600000000L));
        assertEquals("/expired/", location(get("/helix/")));
        HttpResponse<String> expired = get("/expired/");
        assertEquals(200, expired.statusCode());
        assertTrue(expired.body().contains("Your license has expired"), expired.body());
        assertTrue(expired.body().contains("2020"), expired.body());
    }

    @Test
    void unknownPathsGoToTheNotFoundPage() throws Exception {
        // An unknown path redirects to the 404 page, and a path missing its trailing slash
        // redirects to the slashed form.
        assertEquals("/errors/404/", location(get("/no/such/page/")));
        assertEquals("/helix/settings/", location(get("/helix/settings")));
        HttpResponse<String> page = get("/errors/404/");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<span id=\"status\">404</span>"), page.body());
    }

    @Test
    void feedbackIsSentAsAnEvent() throws Exception {
        // post URL-encodes the ampersand in the feedback value, so it stays inside one field
        // instead of splitting it.
        HttpResponse<String> response = post("/helix/feedback/", "email_address", "ann@example.com", "name", "Ann", "feedback", "Nice & quick");
        assertEquals(200, response.statusCode());
        assertEquals("{\"message\":\"Success\"}", response.body());
        // The newest event is the last line of the events file.
        String event = events().get(events().size() - 1);
        assertTrue(event.contains("\"event\":\"feedback\"") && event.contains("\"from_email\":\"ann@example.com\"")
                && event.contains("\"from_name\":\"Ann\"") && event.contains("\"feedback\":\"Nice \\u0026 quick\""), event);
    }

    @Test
    void feedbackWithABadEmailIsRefused() throws Exception {
        // Counting events before and after shows that the refused form wrote none.
        int before = events().size();
        HttpResponse<String> response = post("/helix/feedback/", "email_address", "ann", "feedback", "hi");
        assertEquals(400, response.statusCode());
        // The body is the validation map as JSON, keyed by the request parameter name.
        assertEquals("{\"email_address\":[\"Enter a valid email address.\"]}", response.body());
        assertEquals(before, events().size());
    }
}
