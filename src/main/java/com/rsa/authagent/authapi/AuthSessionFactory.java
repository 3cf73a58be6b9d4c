/*
 * Keeps one shared factory per configuration name in a static map, with the default configuration
 * stored under a null key. getInstance builds the factory on its first request for a name; the
 * constructor loads properties, sets up both loggers, then builds the store descriptor and the
 * agent core. register admits the factory only if none of its four store paths matches one already
 * registered. createUserSession works only while the factory's name is still in the map, and
 * shutdown removes that entry.
 */
package com.rsa.authagent.authapi;

import com.rsa.authagent.authapi.config.AgentProperties;
import com.rsa.authagent.authapi.datarepository.StoreDescriptor;
import com.rsa.authagent.authapi.logger.AgentDebugger;
import com.rsa.authagent.authapi.logger.AgentLogger;
import com.rsa.authagent.authapi.realmstat.AgentCore;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AuthSessionFactory
{
  /**
   * Shared by every factory; the constructor also creates the map, so it exists whichever path
   * runs first.
   */
  private static Map sessions;
  private String name;
  private AgentCore core = null;
  private StoreDescriptor repository = null;

  public static AuthSessionFactory getInstance()
    throws AuthAgentException
  {
    return getInstance(null);
  }

  /**
   * Static synchronized, so it locks the class; two threads asking for the same new name cannot
   * both build and register a factory.
   */
  public static synchronized AuthSessionFactory getInstance(String configName)
    throws AuthAgentException
  {
    if (sessions == null) {
      sessions = new HashMap();
    }
    // containsKey rather than a null check on get, because the default configuration's key is
    // itself null.
    if ((!sessions.containsKey(configName)) && 
      (!register(configName, new AuthSessionFactory(configName)))) {
      return null;
    }
    return (AuthSessionFactory)sessions.get(configName);
  }

  // Rejects a factory whose repository paths clash with an already registered one.
  private static boolean register(String configName, AuthSessionFactory factory)
    throws AuthAgentException
  {
    // A clash found here throws before the put below, so a rejected factory never enters the map.
    Iterator iterator = sessions.values().iterator();
    while (iterator.hasNext())
    {
      AuthSessionFactory existing = (AuthSessionFactory)iterator.next();
      // Comparison ignores case: for example "C:\agent\cfg" and "c:\AGENT\CFG" count as the same
      // path.
      if (existing.repository.getConfigPath().compareToIgnoreCase(factory.repository.getConfigPath()) == 0)
        throw new AuthAgentException(new StringBuffer().append(xorDecode("")).append(existing.repository.getConfigPath()).append(xorDecode("")).toString());
      if (existing.repository.getSecretPath().compareToIgnoreCase(factory.repository.getSecretPath()) == 0)
        throw new AuthAgentException(new StringBuffer().append(xorDecode("")).append(existing.repository.getSecretPath()).append(xorDecode("")).toString());
      if (existing.repository.getStatusPath().compareToIgnoreCase(factory.repository.getStatusPath()) == 0)
        throw new AuthAgentException(new StringBuffer().append(xorDecode("")).append(existing.repository.getStatusPath()).append(xorDecode("")).toString());
      if (existing.repository.getOptionsPath().compareToIgnoreCase(factory.repository.getOptionsPath()) == 0)
        throw new AuthAgentException(new StringBuffer().append(xorDecode("")).append(existing.repository.getOptionsPath()).append(xorDecode("")).toString());
      // Each nonzero address hash of the existing factory is compared with every address hash of
      // the new one; a match is only traced and does not stop registration.
      for (int i = 0; i < existing.core.getAceStatus().getRealmStatus().getAddresses().length; i++) {
        if (existing.core.getAceStatus().getRealmStatus().getAddresses()[i].hashCode() != 0)
          for (int j = 0; j < factory.core.getAceStatus().getRealmStatus().getAddresses().length; j++) {
            if (existing.core.getAceStatus().getRealmStatus().getAddresses()[i].hashCode() == factory.core.getAceStatus().getRealmStatus().getAddresses()[j].hashCode())
              AgentDebugger.trace(new StringBuffer().append(xorDecode("")).append(existing.core.getAceStatus().getRealmStatus().getAddresses()[i].getHostAddress()).append(xorDecode("")).toString());
          }
      }
    }
    sessions.put(configName, factory);
    return true;
  }

  /**
   * The new session shares this factory's core rather than getting its own.
   */
  public AuthSession createUserSession()
    throws AuthAgentException
  {
    if (sessions.containsKey(this.name)) {
      return new UserSession(this.core);
    }
    throw new AuthAgentException(xorDecode(""));
  }

  /**
   * A runtime failure in the core is traced and rethrown as the API's checked exception.
   */
  public ServerStatus getAceServerStatus()
    throws AuthAgentException
  {
    try
    {
      return this.core.getServerStatus();
    }
    catch (RuntimeException e)
    {
      AgentDebugger.trace(new StringBuffer().append(xorDecode("")).append(e.getMessage()).toString());
      throw new AuthAgentException(e.toString());
    }
  }

  public synchronized void shutdown()
    throws AuthAgentException
  {
    AgentDebugger.traceEntry(xorDecode(""));
    // Calling this on a factory that is not registered, including a second call, returns without
    // changes.
    if (!sessions.containsKey(this.name))
    {
      AgentDebugger.traceExit(xorDecode(""));
      return;
    }
    try
    {
      this.core = null;
      this.repository = null;
      // Takes the class lock, the same lock getInstance holds, so removal cannot overlap a
      // registration.
      synchronized (AuthSessionFactory.class) { sessions.remove(this.name); }
      this.name = null;
      AgentDebugger.traceExit(xorDecode(""));
    }
    catch (RuntimeException e)
    {
      AgentDebugger.traceExit(new StringBuffer().append(xorDecode("")).append(e.getMessage()).toString());
      throw new AuthAgentException(e.toString());
    }
  }

  /**
   * Both loggers load the properties before initialize runs, so the tracing inside initialize
   * already follows this configuration.
   */
  private AuthSessionFactory(String configName)
    throws AuthAgentException
  {
    this.name = configName;
    if (sessions == null) {
      sessions = new HashMap();
    }
    AgentProperties properties;
    if (configName != null) {
      properties = new AgentProperties(configName);
    } else {
      properties = new AgentProperties();
    }
    AgentLogger.loadAgentProperties(properties);
    AgentDebugger.loadAgentProperties(properties);
    initialize(properties);
  }

  private void initialize(AgentProperties properties)
    throws AuthAgentException
  {
    AgentDebugger.trace(xorDecode(""));
    try
    {
      // Any exception while building the store or the core is wrapped, and the constructor, and so
      // getInstance, fails.
      this.repository = new StoreDescriptor(properties);
      this.core = new AgentCore(properties);
      AgentDebugger.traceFlow(this.core.getAceStatus().getRealmStatus().toString());
      Date date = new Date(System.currentTimeMillis());
      new StringBuffer().append(xorDecode("")).append(date.toString()).toString();
    }
    catch (Exception e)
    {
      throw new AuthAgentException(new StringBuffer().append(xorDecode("")).append(e).toString());
    }
  }

  // Decodes an obfuscated string: each char minus one, XORed with its position.
  public static String xorDecode(String encoded)
  {
    char[] chars = new char[encoded.length()];
    encoded.getChars(0, encoded.length(), chars, 0);
    int i = 0;
    for (int j = 0; j < chars.length; j++)
    {
      // Subtraction binds tighter than XOR, so each char becomes (c - 1) ^ position; for example
      // "bc" gives ('a' ^ 0, 'b' ^ 1) = "ac".
      chars[j] = (char)(chars[j] - '\001' ^ i++);
    }
    return new String(chars);
  }
}
