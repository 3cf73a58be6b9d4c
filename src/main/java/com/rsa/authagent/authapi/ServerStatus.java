/*
 * Read-only view of the realm configuration: version, retry and timeout settings, port, service,
 * protocol, alias options, each server and the server release bytes.
 */
package com.rsa.authagent.authapi;

/** The server status report; see {@link DefaultServerStatus}. */
public interface ServerStatus {
    int getConfigVersion();

    int getMaxRetries();

    int getBaseTimeout();

    int getAcePort();

    String getAceService();

    String getAceProtocol();

    int getDefAliasOptions();

    ServerInfo[] getServerInfo();

    byte[] getServerRelease();
}
