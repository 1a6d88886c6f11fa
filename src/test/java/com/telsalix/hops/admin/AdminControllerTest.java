/*
 * Tests server info and the super password reset against the VCS server process, logging in
 * directly with p4java to confirm what the server holds. The extension's afterEach rewrites the
 * users file, so a password changed here doesn't leak into later tests.
 */
package com.telsalix.hops.admin;

import static com.telsalix.hops.HopsTestServer.get;
import static com.telsalix.hops.HopsTestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalix.hops.HopsTestServer;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.server.IOptionsServer;
import com.telsalix.p4java.server.ServerFactory;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(HopsTestServer.class)
class AdminControllerTest {

    @Test
    void serverInfoComesFromTheServerOrTheLicenseModelWithoutIt() throws Exception {
        HttpResponse<String> info = get("/p4-info/");
        assertEquals(200, info.statusCode());
        assertTrue(info.body().contains("\"serverAddress\":\"localhost:" + HopsTestServer.vcsPort() + "\""), info.body());

        // The finally block restarts the VCS server, which later tests expect to be running.
        HopsTestServer.stopVcsServer();
        try {
            HttpResponse<String> down = get("/p4-info/");
            assertEquals(500, down.statusCode());
            assertTrue(down.body().contains("\"p4d_license_type\":\"FREE\""), down.body());
            // [^]]* keeps the search inside the ipaddresses array.
            assertTrue(down.body().matches(".*\"ipaddresses\":\\[[^]]*\"127.0.0.1\".*"), down.body());
        } finally {
            HopsTestServer.startVcsServer();
        }
    }

    @Test
    void aPasswordBreakingTheRulesIsRefused() throws Exception {
        // short has a lower case letter but breaks the length, upper case and digit rules, giving
        // exactly those three messages in rule order.
        HttpResponse<String> response = post("/reset-password/", "super_password", "short");
        assertEquals(400, response.statusCode());
        assertEquals("{\"super_password\":[\"The password must be at least 8 characters long.\","
                + "\"The password must contain an upper case letter.\",\"The password must contain a digit.\"]}", response.body());
        // Logging in with the old password shows that the refusal left it unchanged.
        login(HopsTestServer.SUPER_PASSWORD);
    }

    @Test
    void aGoodPasswordIsChangedOnTheServer() throws Exception {
        // N3wSecret has nine characters, lower and upper case letters and a digit, so it passes
        // every rule.
        HttpResponse<String> response = post("/reset-password/", "super_password", "N3wSecret");
        assertEquals(200, response.statusCode());
        assertEquals("{\"message\":\"Success\"}", response.body());
        login("N3wSecret");
        assertThrows(P4JavaException.class, () -> login(HopsTestServer.SUPER_PASSWORD));
    }

    @Test
    void aRefusedLoginLeavesNoConnectionToTheServer() throws Exception {
        // A different password in the users file means the configured super password no longer
        // works.
        Files.writeString(HopsTestServer.P4ROOT.resolve("users"), "super\tAn0therOne\n");
        HttpResponse<String> response = post("/reset-password/", "super_password", "N3wSecret");
        assertEquals(500, response.statusCode());
        assertEquals(0, connectionsToTheServer());
    }

    /**
     * Counts this machine's established TCP connections to the server stand-in's port.
     */
    private static long connectionsToTheServer() throws Exception {
        // /proc/net/tcp shows ports as four upper-case hex digits; for example, port 1666 becomes
        // :0682.
        String port = String.format(":%04X", HopsTestServer.vcsPort());
        long count = 0;
        for (String table : List.of("/proc/net/tcp", "/proc/net/tcp6")) {
            // Field 2 is the remote address and field 3 the state, with 01 meaning established, so
            // only connections made to the server's port count. The header line never matches.
            count += Files.readAllLines(Paths.get(table)).stream().map(line -> line.trim().split("\\s+"))
                    .filter(fields -> fields[2].endsWith(port) && fields[3].equals("01")).count();
        }
        return count;
    }

    private static void login(String password) throws Exception {
        IOptionsServer server = ServerFactory.getOptionsServer("p4java://localhost:" + HopsTestServer.vcsPort(), null);
        server.setUserName("super");
        server.connect();
        try {
            server.login(password);
        } finally {
            // Disconnecting in finally keeps this helper's own connection out of later counts.
            server.disconnect();
        }
    }
}
