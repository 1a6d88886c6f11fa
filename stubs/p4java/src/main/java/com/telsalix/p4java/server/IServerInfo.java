/*
 * STAND-IN for the version-control server's Java API (com.telsalix.p4java): the server info
 * returned by IOptionsServer.getServerInfo(). Hops calls no member of it; Gson writes its fields.
 */
package com.telsalix.p4java.server;

public interface IServerInfo {
}
