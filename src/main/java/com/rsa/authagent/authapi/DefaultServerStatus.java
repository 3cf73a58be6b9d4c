/*
 * Exposes a realm status record through the ServerStatus interface after checking it once in the
 * constructor. Most getters read a field of the nested realm status; the others read the record
 * itself. Text fields are cut at their first NUL, and a missing release value becomes four zero
 * bytes. toString builds a multi-line report from these getters.
 */
package com.rsa.authagent.authapi;

import com.rsa.authagent.authapi.realmstat.AceRealmStatus;
import com.rsa.authagent.authapi.realmstat.AuthRealmState;

public class DefaultServerStatus
  implements ServerStatus
{
  private AceRealmStatus realmStatus;

  /**
   * Rejects null and runs verify before storing, so the getters work only on a record that has
   * passed that check.
   */
  public DefaultServerStatus(AceRealmStatus realmStatus)
  {
    if (realmStatus == null) {
      throw new NullPointerException(AuthSessionFactory.xorDecode(""));
    }
    realmStatus.verify();
    this.realmStatus = realmStatus;
  }

  public int getConfigVersion()
  {
    return this.realmStatus.getRealmStatus().getVersion();
  }

  public int getMaxRetries()
  {
    return this.realmStatus.getRealmStatus().getRetries();
  }

  public int getBaseTimeout()
  {
    return this.realmStatus.getRealmStatus().getTimeout();
  }

  public int getAcePort()
  {
    // The port value is read from the record's interval field.
    return this.realmStatus.getRealmStatus().getInterval();
  }

  public String getAceService()
  {
    // split with limit 2 keeps the text before the first NUL: "abc\0\0x" gives "abc", and a string
    // with no NUL comes back whole.
    return this.realmStatus.getRealmStatus().getRealmName().split("\0", 2)[0];
  }

  public String getAceProtocol()
  {
    return this.realmStatus.getRealmStatus().getRealmCode().split("\0", 2)[0];
  }

  public int getDefAliasOptions()
  {
    return this.realmStatus.getRetryAfter();
  }

  public ServerInfo[] getServerInfo()
  {
    // One ServerInfoImpl per address state, in the same order; no states give an empty array.
    AuthRealmState[] states = this.realmStatus.getAddressStates();
    ServerInfo[] servers = new ServerInfo[states.length];
    for (int i = 0; i < states.length; i++) {
      servers[i] = new ServerInfoImpl(states[i]);
    }
    return servers;
  }

  public byte[] getServerRelease()
  {
    byte[] release = this.realmStatus.getSharedSecret();
    // With no stored value this returns four zero bytes, so callers and toString never see null.
    if (release == null) {
      release = new byte[4];
    }
    return release;
  }

  public String toString()
  {
    // The separator comes from a system property, with a fixed fallback when it is unset.
    String separator = System.getProperty(AuthSessionFactory.xorDecode(""), AuthSessionFactory.xorDecode(""));
    StringBuffer buffer = new StringBuffer(new StringBuffer().append(AuthSessionFactory.xorDecode("")).append(separator).toString());
    try
    {
      buffer.append(new StringBuffer().append(AuthSessionFactory.xorDecode("")).append(getConfigVersion()).append(separator).toString());
      buffer.append(new StringBuffer().append(AuthSessionFactory.xorDecode("")).append(getMaxRetries()).append(separator).toString());
      buffer.append(new StringBuffer().append(AuthSessionFactory.xorDecode("")).append(getBaseTimeout()).append(separator).toString());
      buffer.append(new StringBuffer().append(AuthSessionFactory.xorDecode("")).append(getAcePort()).append(separator).toString());
      buffer.append(new StringBuffer().append(AuthSessionFactory.xorDecode("")).append(getAceService()).append(separator).toString());
      byte[] release = getServerRelease();
      buffer.append(AuthSessionFactory.xorDecode(""));
      // The divider goes only between bytes: three bytes print as b0, divider, b1, divider, b2.
      for (int i = 0; i < release.length; i++)
      {
        buffer.append(release[i]);
        if (i < release.length - 1) {
          buffer.append(AuthSessionFactory.xorDecode(""));
        }
      }
      buffer.append(separator);
      buffer.append(new StringBuffer().append(AuthSessionFactory.xorDecode("")).append(getAceProtocol()).append(separator).toString());
      buffer.append(new StringBuffer().append(AuthSessionFactory.xorDecode("")).append(getDefAliasOptions()).append(separator).toString());
      ServerInfo[] servers = getServerInfo();
      buffer.append(new StringBuffer().append(AuthSessionFactory.xorDecode("")).append(servers.length).append(separator).toString());
      buffer.append(new StringBuffer().append(AuthSessionFactory.xorDecode("")).append(separator).toString());
      for (int j = 0; j < servers.length; j++)
      {
        // Servers are numbered from one in the report.
        buffer.append(new StringBuffer().append(AuthSessionFactory.xorDecode("")).append(j + 1).append(AuthSessionFactory.xorDecode("")).append(separator).toString());
        buffer.append(servers[j].toString());
      }
      buffer.append(new StringBuffer().append(AuthSessionFactory.xorDecode("")).append(separator).toString());
    }
    catch (Exception e)
    {
      // Any exception while building the report is appended after the lines built so far, so
      // toString returns partial text instead of throwing.
      buffer.append(new StringBuffer().append(AuthSessionFactory.xorDecode("")).append(e.toString()).append(AuthSessionFactory.xorDecode("")).append(separator).toString());
    }
    return buffer.toString();
  }
}
