/*
 * Changes a Perforce user's password on the server at the configured P4 port. It connects as that
 * user, logs in with the old password and then asks the server to replace it. Once connected, it
 * disconnects whether or not the calls succeed.
 */
package com.telsalix.hops.api.p4;

import com.telsalix.hops.HopsRoutable;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.server.IOptionsServer;
import com.telsalix.p4java.server.ServerFactory;

import java.net.URISyntaxException;

public class P4User {

    public static void changePassword(String username, String oldPassword, String newPassword) throws P4JavaException, URISyntaxException {
            IOptionsServer p4Local = ServerFactory.getOptionsServer("p4java://" + HopsRoutable.getHopsConfiguration().getP4Port(), null);
            
            // The user name is set before connect, so the session, the login and the change all
            // run as that user.
            p4Local.setUserName(username);
            p4Local.connect();
            try {
                // Logging in first means the change runs in a logged-in session. An exception from
                // either call still reaches the finally.
                p4Local.login(oldPassword);
                p4Local.changePassword(oldPassword, newPassword, null);
            } finally {
                p4Local.disconnect();
            }
        
    }
}
