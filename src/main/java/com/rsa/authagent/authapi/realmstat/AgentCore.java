package com.rsa.authagent.authapi.realmstat;

import com.rsa.authagent.authapi.DefaultServerStatus;
import com.rsa.authagent.authapi.config.AgentSessionCache;
import com.rsa.authagent.authapi.config.AgentProperties;
import com.rsa.authagent.authapi.datarepository.StoreDescriptor;
import com.rsa.authagent.authapi.datarepository.DataStoreException;

/**
 * AgentCore holds the agent environment: the realm manager, the server status
 * and the session cache, all built from the agent properties.
 */
public class AgentCore {

  private RealmManager realmManager = null;

  private AceRealmStatus aceStatus = null;

  private AgentSessionCache sessionCache = null;

  private long createdTime = 0;

  private AgentProperties properties = null;

  private StoreDescriptor descriptor = null;

  /**
   * get the server status.
   * @return AceRealmStatus
   */
  public AceRealmStatus getAceStatus() { return aceStatus; }

  /**
   * get the session cache.
   * @return AgentSessionCache
   */
  public AgentSessionCache getSessionCache() {return sessionCache; }

  /**
   * get the server status for the application.
   * @return DefaultServerStatus status
   */
  public DefaultServerStatus getServerStatus() { return new DefaultServerStatus(aceStatus); }

  /**
   * initialize AgentCore from AgentProperties.
   * @param props AgentProperties
   * @throws DataStoreException
   */
  public AgentCore(AgentProperties props) throws DataStoreException {
    this.properties = props;

    // get the store description and the AgentCore created time.
    descriptor = new StoreDescriptor(props);
    createdTime = System.currentTimeMillis();

    realmManager = new RealmManager(descriptor);

    // get the aceStatus and create a session cache
    aceStatus = realmManager.getStatus();
    sessionCache = new AgentSessionCache(descriptor);
  }

  public RealmManager getRealmManager() { return realmManager; }
}
