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
  public static final int MAX_EXT_ADDRESSES = 16;
  public static final int HEADER_SIZE = 356;
  public static final int EXTENDED_SIZE = 1024;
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
  private int extAddressCount;
  private long expiry;
  private InetAddress[] extAddresses;

  public RealmStatus(StoreDescriptor paramStoreDescriptor)
  {
    this.hostNames = new String[4];
    this.hostAddresses = new InetAddress[4];
    this.flagBytes = new byte[3];
    this.extAddresses = new InetAddress[16];

    this.repository = StoreFactory.getFactory(paramStoreDescriptor.getStoreType());
    this.dataStore = this.repository.createStore(paramStoreDescriptor.getConfigPath());
    parseConfig(readConfigBytes());
  }

  public long getServerTime()
  {
    this.updateTime = (this.dataStore.getLastModified() / 1000L);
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

  protected synchronized byte[] readConfigBytes()
  {
    byte[] arrayOfByte = null;
    try {
      arrayOfByte = this.dataStore.readBytes();
      AgentDebugger.traceFlow(AuthSessionFactory.xorDecode("") + arrayOfByte.length);
    } catch (DataStoreException localDataStoreException) {
      AgentDebugger.trace(localDataStoreException.getMessage());
      return null;
    }
    if (arrayOfByte.length < 356) {
      AgentDebugger.trace(AuthSessionFactory.xorDecode(""));
      return null;
    }
    // the header and the remainder are run through the cipher separately
    BlockCipher localBlockCipher = CipherFactory.create(20);
    localBlockCipher.setKey(key);
    localBlockCipher.decrypt(arrayOfByte, 0, 356);
    localBlockCipher.reset();
    if (arrayOfByte.length == 356) {
      return arrayOfByte;
    }
    localBlockCipher.setKey(key);
    localBlockCipher.decrypt(arrayOfByte, 356, arrayOfByte.length - 356);
    localBlockCipher.reset();
    return arrayOfByte;
  }

  private String describe(boolean paramBoolean) {
    String str = System.getProperty(AuthSessionFactory.xorDecode(""), AuthSessionFactory.xorDecode("")) + AuthSessionFactory.xorDecode("");
    StringBuffer localStringBuffer = new StringBuffer(str + AuthSessionFactory.xorDecode(""));

    localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.version);

    localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.flag + str);

    localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.timeout);

    localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.retries);

    localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.interval);

    localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.maxSessions + str);

    localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.maxRealms);

    localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.flagsA);

    localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.flags);

    localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.realmName.substring(0, this.realmName.indexOf(0)));

    localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.realmCode.substring(0, this.realmCode.indexOf(0)) + str);

    for (int i = 0; i < this.hostNames.length; i++) {
      if ((this.hostNames[i] == null) || (this.hostNames[i].substring(0, this.hostNames[i].indexOf(0)).length() == 0) || 
        (this.hostAddresses[i] == null))
        continue;
      localStringBuffer.append(AuthSessionFactory.xorDecode("") + (i + 1) + AuthSessionFactory.xorDecode("") + this.hostNames[i].substring(0, this.hostNames[i].indexOf(0)) + AuthSessionFactory.xorDecode(""));

      localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.hostAddresses[i].getHostAddress() + str);
    }
    if (!paramBoolean) {
      return localStringBuffer.toString();
    }
    localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.extFlag);

    localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.extRetries);

    localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.extInterval);

    localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.extDescription.substring(0, this.extDescription.indexOf(0)) + str);

    localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.extCount1);

    localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.extAddressCount);

    if (this.extAddressCount > 0) {
      localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.expiry + str);

      for (int i = 0; i < this.extAddresses.length; i++)
      {
        if (this.extAddresses[i] == null)
          continue;
        localStringBuffer.append(AuthSessionFactory.xorDecode("") + (i + 1) + AuthSessionFactory.xorDecode("") + this.extAddresses[i].getHostName() + AuthSessionFactory.xorDecode(""));

        localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.extAddresses[i].getHostAddress());
        if (i % 3 == 2) localStringBuffer.append(str);
      }
    }
    localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.extNumber4);

    localStringBuffer.append(AuthSessionFactory.xorDecode("") + this.extText3.substring(0, this.extText3.indexOf(0)) + str);

    return localStringBuffer.toString();
  }

  private void parseConfig(byte[] paramArrayOfByte)
  {
    byte[] arrayOfByte1 = new byte[4];
    byte[] arrayOfByte2 = new byte[3];
    byte[] arrayOfByte3 = new byte[32];
    byte[] arrayOfByte4 = new byte[64];
    byte[] arrayOfByte5 = new byte[32];

    if ((paramArrayOfByte == null) || (paramArrayOfByte.length < 356)) return;
    ByteBuffer localByteBuffer = ByteBuffer.wrap(paramArrayOfByte);
    this.version = localByteBuffer.getInt();
    this.timeout = localByteBuffer.getInt();
    this.retries = localByteBuffer.getInt();
    this.interval = localByteBuffer.getInt();
    this.maxSessions = localByteBuffer.getInt();
    this.maxRealms = localByteBuffer.getInt();
    this.reserved1 = localByteBuffer.getInt();
    this.flagsA = localByteBuffer.getInt();
    this.reserved2 = localByteBuffer.getInt();
    this.flags = localByteBuffer.getInt();
    this.reserved3 = localByteBuffer.getInt();
    localByteBuffer.get(arrayOfByte3);
    this.realmName = new String(arrayOfByte3);
    localByteBuffer.get(arrayOfByte1);
    this.realmCode = new String(arrayOfByte1);
    for (int i = 0; i < this.hostNames.length; i++) {
      localByteBuffer.get(arrayOfByte4);
      this.hostNames[i] = new String(arrayOfByte4);
    }

    for (int i = 0; i < this.hostAddresses.length; i++) {
      try {
        localByteBuffer.get(arrayOfByte1);
        this.hostAddresses[i] = InetAddress.getByAddress(arrayOfByte1);
      }
      catch (UnknownHostException localUnknownHostException)
      {
      }
    }
    if (this.version >= 10) {
      this.flag = localByteBuffer.get();
      localByteBuffer.get(arrayOfByte2);
    }
    else {
      localByteBuffer.get(arrayOfByte1);
      this.flag = 0;
    }
    if (paramArrayOfByte.length < 1024)
      return;
    this.extTimeout = localByteBuffer.getInt();
    this.extFlag = localByteBuffer.get();
    localByteBuffer.get(arrayOfByte2);
    this.extRetries = localByteBuffer.getInt();
    this.extInterval = localByteBuffer.getInt();
    this.extLimit = localByteBuffer.getInt();

    localByteBuffer.get(arrayOfByte5);
    this.extDescription = new String(arrayOfByte5);

    this.extCount1 = localByteBuffer.getInt();
    this.extCount2 = localByteBuffer.getInt();
    this.extCount3 = localByteBuffer.getInt();
    this.extCount4 = localByteBuffer.getInt();
    this.extCount5 = localByteBuffer.getInt();
    this.extCount6 = localByteBuffer.getInt();
    this.extCount7 = localByteBuffer.getInt();
    this.extCount8 = localByteBuffer.getInt();
    this.extCount9 = localByteBuffer.getInt();
    this.extCount10 = localByteBuffer.getInt();
    this.extCount11 = localByteBuffer.getInt();
    this.extCount12 = localByteBuffer.getInt();
    this.extCount13 = localByteBuffer.getInt();
    this.extCount14 = localByteBuffer.getInt();
    this.extCount15 = localByteBuffer.getInt();

    localByteBuffer.get(arrayOfByte3);
    this.extRealmName = new String(arrayOfByte3);

    this.extNumber1 = localByteBuffer.getInt();
    this.extNumber2 = localByteBuffer.getInt();

    localByteBuffer.get(arrayOfByte3);
    this.extText1 = new String(arrayOfByte3);

    this.extNumber3 = localByteBuffer.getInt();

    localByteBuffer.get(arrayOfByte3);
    this.extText2 = new String(arrayOfByte3);

    this.extNumber4 = localByteBuffer.getInt();

    localByteBuffer.get(arrayOfByte3);
    this.extText3 = new String(arrayOfByte3);

    this.extAddressCount = localByteBuffer.getInt();

    this.expiry = localByteBuffer.getLong();
    for (int j = 0; j < this.extAddresses.length; j++)
      try {
        localByteBuffer.get(arrayOfByte1);
        this.extAddresses[j] = InetAddress.getByAddress(arrayOfByte1);
      }
      catch (UnknownHostException localUnknownHostException1)
      {
      }
  }
}
