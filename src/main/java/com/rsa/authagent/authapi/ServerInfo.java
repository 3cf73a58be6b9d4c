/*
 * Read-only view of one realm server: its address, active address and aliases, host name,
 * processed request count, and flags for primary, emergency, selectable, suspended and a verified
 * address.
 */
package com.rsa.authagent.authapi;

import java.net.InetAddress;

/** One server of the realm; see {@link ServerInfoImpl}. */
public interface ServerInfo {
    int getProcessedRequest();

    InetAddress getActiveAddr();

    InetAddress getAddr();

    InetAddress[] getAliases();

    int getAliasOptions();

    String getHostName();

    boolean isAddressVerified();

    boolean isPrimary();

    boolean isEmergency();

    boolean isSelectable();

    boolean isSuspended();
}
