/*
 * Keeps the realm's list of per-server AuthRealmState entries and saves it to, or reloads it from,
 * a DataStore. The constructor reads the realm status and the optional RealmConfig, and it
 * restores the saved array when the store was modified later than both. If nothing was restored,
 * it builds one state per distinct address. It then lets the config pick the final entries and
 * marks the object ready. Later, persist() writes only the address-state array back, and restore()
 * reads it through a class filter, isStoredClass.
 */
package com.rsa.authagent.authapi.realmstat;

import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.datarepository.StoreDescriptor;
import com.rsa.authagent.authapi.datarepository.DataStoreException;
import com.rsa.authagent.authapi.datarepository.StoreFactory;
import com.rsa.authagent.authapi.datarepository.DataStore;
import com.rsa.authagent.authapi.logger.AgentDebugger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;

/**
 * AceRealmStatus holds the known server states of the realm and persists them
 * to the data store.
 */
public class AceRealmStatus implements Serializable {

  /**
   * Value that markReady sets at the end of construction and that verify() requires.
   */
  public final static byte STATUS_READY   = (byte)0x8;

  /**
   * The transient fields below hold the runtime links to the store and config, so they are not
   * part of this object's serialized form.
   */
  private transient long lastUpdateSeconds;

  private transient RealmStatus realmStatus;

  private transient RealmConfig realmConfig;

  private transient StoreFactory storeFactory;

  private transient DataStore dataStore;

  private InetAddress serverAddress;

  private int serverCount;

  private byte status;

  private byte[] sharedSecret;

  private AuthRealmState[] addressStates;

  public AceRealmStatus(StoreDescriptor descriptor) {

    realmStatus = new RealmStatus(descriptor);
    storeFactory = StoreFactory.getFactory(descriptor.getStoreType());
    dataStore = storeFactory.createStore(descriptor.getStatusPath());
    loadConfig(descriptor);


    // Stays 0 when loadConfig failed, so the freshness test below then compares the store only
    // against the realm status time.
    long realmStatusSeconds = 0;
    if (realmConfig != null) {
      realmStatusSeconds  = realmConfig.getTime();
    }

    // store has a fresher version
    long dataStoreSeconds = dataStore.getLastModified() / 1000;
    // Times are in seconds. For example, a store written at 1000 s, with server time 900 and
    // config time 950, is restored. If the config time were 1000, the store would not be restored.
    if (dataStoreSeconds > realmStatus.getServerTime() && dataStoreSeconds > realmStatusSeconds) {
      restore();
    }

    // Still null when no restore happened or when restore failed, so the states are rebuilt from
    // the realm status addresses.
    if (addressStates == null) {
      InetAddress[] addresses = realmStatus.getAddresses();

      int serverCount = 0;
      // First pass only counts distinct host addresses, compared case-insensitively, so the array
      // below can be sized exactly. Null entries and the address equal to the xorDecode string are
      // skipped.
      for (int idx = 0; idx < addresses.length; idx++) {
        if (addresses[idx] != null  &&
                !addresses[idx].getHostAddress().equalsIgnoreCase(AuthSessionFactory.xorDecode(""))) {
          int dupIdx = 0;
          while( dupIdx < idx &&
                  ( addresses[dupIdx] == null || !addresses[dupIdx].getHostAddress().equalsIgnoreCase(addresses[idx].getHostAddress())) ) {
            dupIdx++;
          }
          if (dupIdx == idx) {
            serverCount++;
          }
        }
      }

      // For example, addresses [A, B, A, C] give serverCount 3, and [A, B, null, A] give 2.
      addressStates = new AuthRealmState[serverCount];
      int addrIdx = 0;
      for (int idx = 0; idx < addresses.length; idx++) {
        if ( addresses[idx] != null &&
                !addresses[idx].getHostAddress().equalsIgnoreCase(AuthSessionFactory.xorDecode("")))
        {
          int dupIdx = 0;
          // Duplicates are found against the states already built, so the slots fill in the same
          // order as the count above.
          while (dupIdx<addrIdx && !addressStates[dupIdx].getLocalAddress().getHostAddress().equalsIgnoreCase(addresses[idx].getHostAddress())) {
            dupIdx++;
          }

          if (dupIdx == addrIdx) {
            addressStates[addrIdx] = new AuthRealmState(addresses[idx]);
            addressStates[addrIdx].setFlags((byte)0x1);
            addressStates[addrIdx].setFlags2((byte)0x8);
            addressStates[addrIdx].setSourceType((byte) 0xa);

            // The address at position 3 gets flags2 0x4. If it repeats an earlier address, that
            // earlier state gets the flag instead. With [A, B, null, A], addressStates[0] is
            // marked.
            if (idx == 3) {
              addressStates[addrIdx].addFlags2((byte)0x4);
            }
            addrIdx++;
          } else if (idx == 3) {
              addressStates[dupIdx].addFlags2((byte)0x4);
          }
        }
      }
    }

    if (realmConfig != null) {
      // When a config was loaded, its selection replaces whatever was built or restored above.
      addressStates = realmConfig.selectEntries(this);
    }

    markReady();
  }

  /**
   * load the realm configuration from the StoreDescriptor.
   * @param provider StoreDescriptor
   */
  public void loadConfig(StoreDescriptor provider)  {
    // Any failure is only traced, leaving realmConfig null and serverCount 0. RealmManager.refresh
    // then uses fallback mode instead of primary mode.
    try {
      realmConfig = new RealmConfig(provider);
      serverCount = realmConfig.getServerCount();
      serverAddress = realmConfig.getServerAddress();
    } catch(Exception e) {
      AgentDebugger.traceNormal(AuthSessionFactory.xorDecode("") + e.toString());
    }
  }

  public void persist() {
    try {
      // Only the addressStates array is written, not this object. restore reads back the same
      // array shape.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      (new ObjectOutputStream(out)).writeObject(addressStates);
      AgentDebugger.trace(AuthSessionFactory.xorDecode("") + this.toString());
      dataStore.writeBytes(out.toByteArray());
    } catch (DataStoreException e) {
    } catch (IOException e) {
    }
  }

  private void restore() {
    try {
      ByteArrayInputStream in = new ByteArrayInputStream(dataStore.readBytes());
      ObjectInputStream objIn = new ObjectInputStream(in) {
        // Every class named in the stream must pass isStoredClass before it is resolved. Otherwise
        // reading stops with InvalidClassException, which the IOException catch absorbs, leaving
        // addressStates unchanged.
        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          if (!isStoredClass(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "unexpected class in stored realm state");
          }
          return super.resolveClass(desc);
        }
      };
      addressStates = (AuthRealmState[])(objIn.readObject());
      AgentDebugger.trace(AuthSessionFactory.xorDecode("") + this.toString());
    } catch (DataStoreException e) {
    }  catch (IOException e) {
    } catch (ClassNotFoundException e) {
    }
  }

  /**
   * Array prefixes are stripped first. A single remaining character is a primitive type code, as
   * "[B" leaves "B". The "Lname;" form is then unwrapped. For example, "[Lcom...AuthRealmState;"
   * becomes a class name in AuthRealmState's own package, which is accepted.
   * "java.lang.reflect.Proxy" is refused because of the extra dot after java.lang.
   */
  private static boolean isStoredClass(String name) {
    String element = name;
    while (element.startsWith("[")) {
      element = element.substring(1);
    }
    if (element.length() == 1) {
      return true;
    }
    if (element.startsWith("L") && element.endsWith(";")) {
      element = element.substring(1, element.length() - 1);
    }
    String stateName = AuthRealmState.class.getName();
    String pkg = stateName.substring(0, stateName.lastIndexOf('.') + 1);
    if (element.startsWith(pkg) && element.indexOf('.', pkg.length()) < 0) {
      return true;
    }
    if (element.startsWith("java.lang.") && element.indexOf('.', "java.lang.".length()) < 0) {
      return true;
    }
    return element.equals("java.net.InetAddress")
            || element.equals("java.net.Inet4Address")
            || element.equals("java.net.Inet6Address");
  }

  /**
   * get the last updated time stamp
   * @return long
   */
  public long getLastUpdateSeconds() {
    // Reread from the store on every call, and converted from milliseconds to whole seconds.
    lastUpdateSeconds =  dataStore.getLastModified() / 1000;
    return lastUpdateSeconds;
  }

  /**
   * get realmStatus.
   * @return RealmStatus
   */
  public RealmStatus getRealmStatus() { return realmStatus; }

  /**
   * get realm configuration.
   * @return RealmConfig
   */
  public RealmConfig getRealmConfig() { return realmConfig; }

  private void markReady() {
    // Runs last in the constructor, so serverAddress taken from the config is cleared and toString
    // prints it as null afterwards.
    serverAddress = null;
    status = STATUS_READY;
  }

  /**
   * get the address states.
   * @return AuthRealmState[]
   */
  public AuthRealmState[] getAddressStates() { return  addressStates; }
  /**
   * The index must lie inside the array. RealmManager.refresh always reads index 0.
   */
  public AuthRealmState getAddressState(int idx) { return addressStates[idx]; }

  /**
   * get retryAfter from RealmConfig.
   * @return byte
   */
  public byte getRetryAfter() {
    byte retryAfter = 0;
    if (realmConfig != null) {
      // Narrowing to byte keeps only the low 8 bits of the config value. Without a config the
      // result is 0.
      retryAfter = (byte)realmConfig.getRetryAfter();
    }
    return retryAfter;
  }

  /**
   * get shared secret attribute.
   * @return byte[]
   */
  public byte[] getSharedSecret() { return sharedSecret; }
  /**
   * Keeps the given array reference. RealmManager passes in the signature from a received
   * SecurityRecords.
   */
  public void setSharedSecret(byte[] secret) { this.sharedSecret = secret; }

  public byte getStatus() { return status; }

  /**
   * refuses a status that is not ready.
   */
  public void verify() {
    if (status != STATUS_READY) {
      throw new IllegalStateException("realm status not ready: " + status);
    }
  }

  public int getServerCount() { return  serverCount; }

  /**
   * set the address states.
   * @param states AuthRealmState[]
   */
  public void setAddressStates(AuthRealmState[] states) { this.addressStates = states; }


  public String toString() {
    // Null slots are left out of the listing, and the server count and server address are appended
    // after the states.
    StringBuffer buf = new StringBuffer(2048);
    buf.append(AuthSessionFactory.xorDecode(""));
    if (addressStates != null) {
      buf.append(AuthSessionFactory.xorDecode(""));
      for (int idx = 0; idx < addressStates.length; idx++) {
        if (addressStates[idx] != null) {
          buf.append(addressStates[idx] + AuthSessionFactory.xorDecode(""));
        }
      }
    }
    buf.append(AuthSessionFactory.xorDecode("") + serverCount);
    buf.append(AuthSessionFactory.xorDecode("") + serverAddress);
    buf.append(AuthSessionFactory.xorDecode(""));
    return buf.toString();
  }
}
