/*
 * Exercises Tracking against the events counted through HopsTestServer.events(), and against a
 * local HTTP server for the error case. The tests count events by name and toggle the threaded and
 * enabled switches. Each switch and system property they change is set back in a finally block, so
 * later tests see tracking enabled and synchronous.
 */
package com.telsalix.hops.track;

import static com.telsalix.hops.HopsTestServer.INSTALL_DIR;
import static com.telsalix.hops.HopsTestServer.events;
import static com.telsalix.hops.HopsTestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telsalix.hops.HopsTestServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(HopsTestServer.class)
class TrackingTest {

    /**
     * Matches the compact form "event":"name", so it relies on the events being JSON with no
     * spaces around the colon.
     */
    private static long count(String event) throws Exception {
        return events().stream().filter(line -> line.contains("\"event\":\"" + event + "\"")).count();
    }

    @Test
    void theInstallationIsTrackedOnce() throws Exception {
        Files.deleteIfExists(INSTALL_DIR.resolve("etc/udc"));
        long before = count("installation");
        get("/helix/");
        get("/helix/");
        // Two requests add only one installation event, and the etc/udc file then holds 1.
        assertEquals(before + 1, count("installation"));
        assertEquals("1", Files.readString(INSTALL_DIR.resolve("etc/udc")));
    }

    @Test
    void eventsAreSentThreadedOrNotOnlyWhileTrackingIsEnabled() throws Exception {
        assertEquals("<pre>accepted</pre>", Tracking.trackUdc(Tracking.Event.newlicense.name(), Map.of("users", 1)));
        System.setProperty("webapp.udc.threaded", "true");
        try {
            Tracking.trackUdc(Tracking.Event.newlicense.name(), Map.of("users", 2));
            // With webapp.udc.threaded set the send is asynchronous, so this polls up to 100 times
            // at 100 ms, about ten seconds, for the second event.
            for (int i = 0; i < 100 && count("newlicense") < 2; i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setProperty("webapp.udc.threaded", "false");
        }
        assertEquals(2, count("newlicense"));
        assertTrue(events().get(events().size() - 1).contains("\"instance\":\"test-track\""));

        Tracking.disable();
        try {
            // Disabled tracking returns this message and sends nothing, so the count stays at 2.
            assertEquals("UDC tracking is disabled.", Tracking.trackUdc(Tracking.Event.newlicense.name(), Map.of("users", 3)));
            assertEquals(2, count("newlicense"));
        } finally {
            Tracking.enable();
        }
    }

    @Test
    void aDisabledChoiceStoredInTheTrackingFileIsKeptByInit() throws Exception {
        // A stored 0 must make init leave tracking disabled.
        Files.writeString(INSTALL_DIR.resolve("etc/udc"), "0");
        try {
            Tracking.init();
            assertFalse(Tracking.enabled());
        } finally {
            Tracking.enable();
        }
    }

    @Test
    void anEmptyReplyFromUdcIsAnError() throws Exception {
        // Port 0 lets the system pick a free port; the handler answers 200 with length -1, which
        // means no body, and trackUdc is expected to reject that.
        HttpServer udc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        udc.createContext("/udc", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        udc.start();
        String url = System.getProperty("webapp.udc.url");
        System.setProperty("webapp.udc.url", "http://127.0.0.1:" + udc.getAddress().getPort() + "/udc");
        try {
            assertThrows(TrackingException.class, () -> Tracking.trackUdc(Tracking.Event.newlicense.name(), Map.of("users", 1)));
        } finally {
            System.setProperty("webapp.udc.url", url);
            udc.stop(0);
        }
    }
}
