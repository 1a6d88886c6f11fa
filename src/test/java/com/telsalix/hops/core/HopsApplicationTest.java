/*
 * Fetches the debug route overview page from the test server and expects it to list the
 * /helix/download/ and /helix/feedback/ routes in bold.
 */
package com.telsalix.hops.core;

import static com.telsalix.hops.HopsTestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalix.hops.HopsTestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(HopsTestServer.class)
class HopsApplicationTest {

    @Test
    void theRouteOverviewListsTheRoutesTheRoutablesAdded() throws Exception {
        HttpResponse<String> overview = get("/debug/routeoverview/");
        assertEquals(200, overview.statusCode());
        // The check matches HTML markup, so a change to how the page formats paths breaks it.
        assertTrue(overview.body().contains("<b>/helix/download/</b>"), overview.body());
        assertTrue(overview.body().contains("<b>/helix/feedback/</b>"), overview.body());
    }
}
