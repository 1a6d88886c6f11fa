/*
 * STAND-IN for the version-control server's Java API (com.telsalix.p4java): a connection to the
 * server. Only the members that Hops calls.
 */
package com.telsalix.p4java.server;

import com.telsalix.p4java.exception.P4JavaException;

public interface IOptionsServer {

    void connect() throws P4JavaException;

    void disconnect() throws P4JavaException;

    IServerInfo getServerInfo() throws P4JavaException;

    void setUserName(String userName);

    void login(String password) throws P4JavaException;

    /**
     * @param userName the user whose password changes, or null for the connection's user
     */
    String changePassword(String oldPassword, String newPassword, String userName) throws P4JavaException;
}
