/*
 * Fetches server information from the Perforce server at the configured P4 port. It opens a new
 * p4java connection for each call and disconnects once the info request finishes or throws.
 */
package com.telsalix.hops.api.p4;

import com.telsalix.hops.HopsRoutable;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.server.IOptionsServer;
import com.telsalix.p4java.server.IServerInfo;
import com.telsalix.p4java.server.ServerFactory;

import java.net.URISyntaxException;

public class P4Server {

    public static IServerInfo getInfo() throws P4JavaException, URISyntaxException {
        IOptionsServer p4Local = ServerFactory.getOptionsServer("p4java://" + HopsRoutable.getHopsConfiguration().getP4Port(), null);
        // Connect runs before the try, so only a connection that succeeded reaches the finally
        // that disconnects it.
        p4Local.connect();
        try {
            return p4Local.getServerInfo();
        } finally {
            p4Local.disconnect();
        }

    }
}
