/*
 * Reads a binary status record from a data store, deciphers it and decodes its fixed-layout fields
 * for the getters. The constructor opens the store at the descriptor's config path.
 * readConfigBytes fetches and deciphers the bytes, and parseConfig walks them in a fixed order. A
 * record shorter than HEADER_SIZE leaves every field at its default, and the extended block is
 * read only from records of at least EXTENDED_SIZE bytes. describe formats the decoded values as
 * text, cutting each string at its first NUL byte.
 */
package com.rsa.authagent.authapi.realmstat;

import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.ciphers.CipherFactory;
import com.rsa.authagent.authapi.ciphers.BlockCipher;
import com.rsa.authagent.authapi.datarepository.StoreDescriptor;
import com.rsa.authagent.authapi.datarepository.DataStoreException;
import com.rsa.authagent.authapi.datarepository.StoreFactory;
import com.rsa.authagent.authapi.datarepository.DataStore;
import com.rsa.authagent.authapi.logger.AgentDebugger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class RealmStatus
{
  public static final int HOST_NAME_SIZE = 64;
  public static final int REALM_NAME_SIZE = 32;
  public static final int DESCRIPTION_SIZE = 32;
  /**
   * Slot count for extAddresses; parseConfig always reads this many 4-byte addresses in the
   * extended block.
   */
  public static final int MAX_EXT_ADDRESSES = 16;
  /**
   * Sum of the header reads: 11 ints (44) + realm name (32) + 4-byte code (4) + four 64-byte host
   * names (256) + four 4-byte addresses (16) + 4 bytes of flag or filler = 356.
   */
  public static final int HEADER_SIZE = 356;
  /**
   * Shorter records skip the extended block; that block reads 332 bytes, ending at offset 688.
   */
  public static final int EXTENDED_SIZE = 1024;
  /**
   * At this version and above, the last header slot holds a one-byte flag plus 3 padding bytes;
   * older records have 4 bytes there that are skipped.
   */
  public static final int EXTENDED_VERSION = 10;
  private static final byte[] key = String.valueOf(1619040146).getBytes();
  private StoreFactory repository;
  private DataStore dataStore;
  private long updateTime;
  private int version;
  private int timeout;
  private int retries;
  private int interval;
  private int maxSessions;
  private int maxRealms;
  private int reserved1;
  private int flagsA;
  private int reserved2;
  private int flags;
  private int reserved3;
  private String realmName;
  private String realmCode;
  private String[] hostNames;
  private InetAddress[] hostAddresses;
  private byte flag;
  private byte[] flagBytes;
  private int extTimeout;
  private int extFlag;
  private int extRetries;
  private int extInterval;
  private int extLimit;
  private String extDescription;
  private int extCount1;
  private int extCount2;
  private int extCount3;
  private int extCount4;
  private int extCount5;
  private int extCount6;
  private int extCount7;
  private int extCount8;
  private int extCount9;
  private int extCount10;
  private int extCount11;
  private int extCount12;
  private int extCount13;
  private int extCount14;
  private int extCount15;
  private String extRealmName;
  private int extNumber1;
  private int extNumber2;
  private String extText1;
  private int extNumber3;
  private String extText2;
  private int extNumber4;
  private String extText3;
  /**
   * Read from the record on its own; the 16 address slots are read whatever this count is.
   */
  private int extAddressCount;
  private long expiry;
  private InetAddress[] extAddresses;

  public RealmStatus(StoreDescriptor descriptor)
  {
    // The 4 slots fix how many host names and addresses parseConfig reads.
    this.hostNames = new String[4];
    this.hostAddresses = new InetAddress[4];
    this.flagBytes = new byte[3];
    this.extAddresses = new InetAddress[MAX_EXT_ADDRESSES];

    this.repository = StoreFactory.getFactory(descriptor.getStoreType());
    this.dataStore = this.repository.createStore(descriptor.getConfigPath());
    parseConfig(readConfigBytes());
  }

  public long getServerTime()
  {
    this.updateTime = this.dataStore.getLastModified() / 1000L;
    return this.updateTime;
  }

  public InetAddress[] getAddresses()
  {
    return this.hostAddresses;
  }

  public int getInterval()
  {
    return this.interval;
  }

  public int getTimeout()
  {
    return this.timeout;
  }

  public int getRetries()
  {
    return this.retries;
  }

  public int getFlags()
  {
    return this.flags;
  }

  public String getRealmCode() {
    return this.realmCode;
  }

  public String getRealmName()
  {
    return this.realmName;
  }

  public String[] getHostNames()
  {
    return this.hostNames;
  }

  public int getExtAddressCount()
  {
    return this.extAddressCount;
  }

  public InetAddress[] getExtAddresses()
  {
    return this.extAddresses;
  }

  public long getExpiry()
  {
    return this.expiry;
  }

  public int getMaxRealms()
  {
    return this.maxRealms;
  }

  public int getMaxSessions()
  {
    return this.maxSessions;
  }

  public int getVersion()
  {
    return this.version;
  }

  public byte getFlag()
  {
    return this.flag;
  }

  /**
   * Returns null when the store read fails or holds fewer than HEADER_SIZE bytes, which makes
   * parseConfig leave all fields unset. Otherwise the data is deciphered in place, with the key
   * set again and the cipher reset around each part.
   */
  protected synchronized byte[] readConfigBytes()
  {
    byte[] data = null;
    try {
      data = this.dataStore.readBytes();
      AgentDebugger.traceFlow(AuthSessionFactory.xorDecode("") + data.length);
    } catch (DataStoreException e) {
      AgentDebugger.trace(e.getMessage());
      return null;
    }
    if (data.length < HEADER_SIZE) {
      AgentDebugger.trace(AuthSessionFactory.xorDecode(""));
      return null;
    }
    // the header and the remainder are run through the cipher separately
    BlockCipher cipher = CipherFactory.create(CipherFactory.TYPE_SECONDARY);
    cipher.setKey(key);
    cipher.decrypt(data, 0, HEADER_SIZE);
    cipher.reset();
    // A header-only record returns here; any remainder starts at offset 356.
    if (data.length == HEADER_SIZE) {
      return data;
    }
    cipher.setKey(key);
    cipher.decrypt(data, HEADER_SIZE, data.length - HEADER_SIZE);
    cipher.reset();
    return data;
  }

  /**
   * Header fields are always written. A host line is skipped when its name is null, empty up to
   * its first NUL, or paired with a null address.
   */
  private String describe(boolean extended) {
    String separator = System.getProperty(AuthSessionFactory.xorDecode(""), AuthSessionFactory.xorDecode("")) + AuthSessionFactory.xorDecode("");
    StringBuffer text = new StringBuffer(separator + AuthSessionFactory.xorDecode(""));

    text.append(AuthSessionFactory.xorDecode("") + this.version);

    text.append(AuthSessionFactory.xorDecode("") + this.flag + separator);

    text.append(AuthSessionFactory.xorDecode("") + this.timeout);

    text.append(AuthSessionFactory.xorDecode("") + this.retries);

    text.append(AuthSessionFactory.xorDecode("") + this.interval);

    text.append(AuthSessionFactory.xorDecode("") + this.maxSessions + separator);

    text.append(AuthSessionFactory.xorDecode("") + this.maxRealms);

    text.append(AuthSessionFactory.xorDecode("") + this.flagsA);

    text.append(AuthSessionFactory.xorDecode("") + this.flags);

    text.append(AuthSessionFactory.xorDecode("") + this.realmName.substring(0, this.realmName.indexOf(0)));

    text.append(AuthSessionFactory.xorDecode("") + this.realmCode.substring(0, this.realmCode.indexOf(0)) + separator);

    for (int i = 0; i < this.hostNames.length; i++) {
      if ((this.hostNames[i] == null) || (this.hostNames[i].substring(0, this.hostNames[i].indexOf(0)).length() == 0) || 
        (this.hostAddresses[i] == null))
        continue;
      text.append(AuthSessionFactory.xorDecode("") + (i + 1) + AuthSessionFactory.xorDecode("") + this.hostNames[i].substring(0, this.hostNames[i].indexOf(0)) + AuthSessionFactory.xorDecode(""));

      text.append(AuthSessionFactory.xorDecode("") + this.hostAddresses[i].getHostAddress() + separator);
    }
    // Without extended, the report ends after the header fields and host lines.
    if (!extended) {
      return text.toString();
    }
    text.append(AuthSessionFactory.xorDecode("") + this.extFlag);

    text.append(AuthSessionFactory.xorDecode("") + this.extRetries);

    text.append(AuthSessionFactory.xorDecode("") + this.extInterval);

    text.append(AuthSessionFactory.xorDecode("") + this.extDescription.substring(0, this.extDescription.indexOf(0)) + separator);

    text.append(AuthSessionFactory.xorDecode("") + this.extCount1);

    text.append(AuthSessionFactory.xorDecode("") + this.extAddressCount);

    // Expiry and the address list print only when the stored count is positive; the loop still
    // walks all 16 slots and skips null ones.
    if (this.extAddressCount > 0) {
      text.append(AuthSessionFactory.xorDecode("") + this.expiry + separator);

      for (int i = 0; i < this.extAddresses.length; i++)
      {
        if (this.extAddresses[i] == null)
          continue;
        text.append(AuthSessionFactory.xorDecode("") + (i + 1) + AuthSessionFactory.xorDecode("") + this.extAddresses[i].getHostName() + AuthSessionFactory.xorDecode(""));

        text.append(AuthSessionFactory.xorDecode("") + this.extAddresses[i].getHostAddress());
        // Breaks the line after slot indices 2, 5, 8 and so on, giving three slots per line.
        if (i % 3 == 2) text.append(separator);
      }
    }
    text.append(AuthSessionFactory.xorDecode("") + this.extNumber4);

    text.append(AuthSessionFactory.xorDecode("") + this.extText3.substring(0, this.extText3.indexOf(0)) + separator);

    return text.toString();
  }

  /**
   * Every read advances one shared position, so adding, removing or resizing any read shifts every
   * later field.
   */
  private void parseConfig(byte[] data)
  {
    byte[] address = new byte[4];
    byte[] padding = new byte[3];
    byte[] name = new byte[REALM_NAME_SIZE];
    byte[] hostName = new byte[HOST_NAME_SIZE];
    byte[] description = new byte[DESCRIPTION_SIZE];

    if ((data == null) || (data.length < HEADER_SIZE)) return;
    // ByteBuffer starts in big-endian order, so each int is read most significant byte first.
    ByteBuffer buffer = ByteBuffer.wrap(data);
    this.version = buffer.getInt();
    this.timeout = buffer.getInt();
    this.retries = buffer.getInt();
    this.interval = buffer.getInt();
    this.maxSessions = buffer.getInt();
    this.maxRealms = buffer.getInt();
    this.reserved1 = buffer.getInt();
    this.flagsA = buffer.getInt();
    this.reserved2 = buffer.getInt();
    this.flags = buffer.getInt();
    this.reserved3 = buffer.getInt();
    buffer.get(name);
    // new String decodes with the platform charset and keeps trailing NUL bytes, which describe
    // trims later.
    this.realmName = new String(name);
    // The 4-byte address array is reused for the realm code, the host addresses and the skipped
    // filler.
    buffer.get(address);
    this.realmCode = new String(address);
    for (int i = 0; i < this.hostNames.length; i++) {
      buffer.get(hostName);
      this.hostNames[i] = new String(hostName);
    }

    // An UnknownHostException leaves that slot null; its 4 bytes are already consumed, so later
    // fields stay aligned.
    for (int i = 0; i < this.hostAddresses.length; i++) {
      try {
        buffer.get(address);
        this.hostAddresses[i] = InetAddress.getByAddress(address);
      }
      catch (UnknownHostException e)
      {
      }
    }
    if (this.version >= EXTENDED_VERSION) {
      this.flag = buffer.get();
      buffer.get(padding);
    }
    else {
      buffer.get(address);
      this.flag = 0;
    }
    // A record of 356 to 1023 bytes stops here, with the extended fields left at their defaults.
    if (data.length < EXTENDED_SIZE)
      return;
    this.extTimeout = buffer.getInt();
    // One flag byte plus 3 padding bytes fill a 4-byte slot.
    this.extFlag = buffer.get();
    buffer.get(padding);
    this.extRetries = buffer.getInt();
    this.extInterval = buffer.getInt();
    this.extLimit = buffer.getInt();

    buffer.get(description);
    this.extDescription = new String(description);

    this.extCount1 = buffer.getInt();
    this.extCount2 = buffer.getInt();
    this.extCount3 = buffer.getInt();
    this.extCount4 = buffer.getInt();
    this.extCount5 = buffer.getInt();
    this.extCount6 = buffer.getInt();
    this.extCount7 = buffer.getInt();
    this.extCount8 = buffer.getInt();
    this.extCount9 = buffer.getInt();
    this.extCount10 = buffer.getInt();
    this.extCount11 = buffer.getInt();
    this.extCount12 = buffer.getInt();
    this.extCount13 = buffer.getInt();
    this.extCount14 = buffer.getInt();
    this.extCount15 = buffer.getInt();

    // The 32-byte name array is reused for four text fields in a row.
    buffer.get(name);
    this.extRealmName = new String(name);

    this.extNumber1 = buffer.getInt();
    this.extNumber2 = buffer.getInt();

    buffer.get(name);
    this.extText1 = new String(name);

    this.extNumber3 = buffer.getInt();

    buffer.get(name);
    this.extText2 = new String(name);

    this.extNumber4 = buffer.getInt();

    buffer.get(name);
    this.extText3 = new String(name);

    this.extAddressCount = buffer.getInt();

    this.expiry = buffer.getLong();
    // 16 slots of 4 bytes end at offset 688, inside the 1024-byte minimum checked above.
    for (int j = 0; j < this.extAddresses.length; j++)
      try {
        buffer.get(address);
        this.extAddresses[j] = InetAddress.getByAddress(address);
      }
      catch (UnknownHostException e)
      {
      }
  }
}
