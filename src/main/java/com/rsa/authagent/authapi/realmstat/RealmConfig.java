package com.rsa.authagent.authapi.realmstat;

import com.rsa.authagent.authapi.AuthAgentException;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.datarepository.StoreDescriptor;
import com.rsa.authagent.authapi.datarepository.DataStoreException;
import com.rsa.authagent.authapi.datarepository.StoreFactory;
import com.rsa.authagent.authapi.datarepository.DataStore;
import com.rsa.authagent.authapi.logger.AgentDebugger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.InetAddress;

public class RealmConfig
{
  private StoreFactory repository;
  private DataStore dataStore;
  private long updateTime;
  private AuthRealmRoute[] entries;
  private int entryCount = 0;
  private int serverCount;
  private InetAddress serverAddress;
  private int retryAfter = 0;
  public RealmConfig(StoreDescriptor paramStoreDescriptor) throws DataStoreException, AuthAgentException
  {
    this.repository = StoreFactory.getFactory(paramStoreDescriptor.getStoreType());
    this.dataStore = this.repository.createStore(paramStoreDescriptor.getOptionsPath());
    tokenize();
    AgentDebugger.trace(AuthSessionFactory.xorDecode(""));
    for (int i = 0; i < this.entryCount; i++)
      AgentDebugger.trace(AuthSessionFactory.xorDecode("\\") + i + AuthSessionFactory.xorDecode("^") + this.entries[i].toString());
  }

  private void tokenize() throws DataStoreException, AuthAgentException
  {
    ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(this.dataStore.readBytes());

    this.serverCount = 0;
    BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(localByteArrayInputStream));
    StreamTokenizer localStreamTokenizer = new StreamTokenizer(localBufferedReader);
    localStreamTokenizer.resetSyntax();
    localStreamTokenizer.whitespaceChars(61, 61);
    localStreamTokenizer.wordChars(44, 57);
    localStreamTokenizer.wordChars(32, 32);
    localStreamTokenizer.wordChars(65, 90);
    localStreamTokenizer.wordChars(95, 95);
    localStreamTokenizer.wordChars(97, 122);
    localStreamTokenizer.commentChar(59);
    try {
      int i = localStreamTokenizer.nextToken();
      while (i != -1) {
        if (i == -3) {
          String str1 = null;
          String str2 = localStreamTokenizer.sval;
          if (localStreamTokenizer.nextToken() == -3)
            str1 = localStreamTokenizer.sval;
          parseEntry(str2, str1);
        }
        i = localStreamTokenizer.nextToken();
      }
    }
    catch (IOException localIOException)
    {
    }
  }

  private void parseEntry(String paramString1, String paramString2)
    throws AuthAgentException
  {
    AuthRealmRoute localAuthRealmRoute = new AuthRealmRoute(paramString1, paramString2);
    switch (localAuthRealmRoute.getMode()) {
    case 2:
      this.serverCount += 1;
    case 1:
    case 4:
      addEntry(localAuthRealmRoute);
      break;
    case 8:
      this.serverAddress = localAuthRealmRoute.getLocalAddress();
      break;
    case 16:
      if (localAuthRealmRoute.getLocalAddress() == null) {
        this.retryAfter = localAuthRealmRoute.getFlags();
      } else {
        addEntry(localAuthRealmRoute);
      }
    case 3:
    case 5:
    case 6:
    case 7:
    }
  }

  private void addEntry(AuthRealmRoute paramAuthRealmRoute)
  {
    int i = 0;
    for (i = 0; i < this.entryCount; i++) {
      if (this.entries[i].getLocalAddress().getHostAddress().compareTo(paramAuthRealmRoute.getLocalAddress().getHostAddress()) != 0) continue;
      this.entries[i].mergeFrom(paramAuthRealmRoute);
      break;
    }

    if (i >= this.entryCount) {
      if (this.entries == null) {
        this.entries = new AuthRealmRoute[1];
      }
      else if (this.entryCount >= this.entries.length) {
        AuthRealmRoute[] arrayOfAuthRealmRoute = new AuthRealmRoute[this.entries.length + 1];
        for (int j = 0; j < this.entries.length; j++)
          arrayOfAuthRealmRoute[j] = this.entries[j];
        this.entries = arrayOfAuthRealmRoute;
      }
      this.entries[(this.entryCount++)] = paramAuthRealmRoute;
    }
  }

  public AuthRealmState[] selectEntries(AceRealmStatus paramAceRealmStatus) {
    AuthRealmState[] arrayOfAuthRealmState = paramAceRealmStatus.getAddressStates();
    int i = arrayOfAuthRealmState.length;

    for (int j = 0; j < this.entryCount; j++) {
      if (this.entries[j] == null) continue;
      int k = this.entries[j].pickIndex(arrayOfAuthRealmState, i);
      if (k == i) {
        i++;
        AuthRealmState[] arrayOfAuthRealmState1 = new AuthRealmState[i];
        for (int m = 0; m < (i) - 1; m++)
          arrayOfAuthRealmState1[m] = arrayOfAuthRealmState[m];
        arrayOfAuthRealmState = arrayOfAuthRealmState1;
        arrayOfAuthRealmState[k] = this.entries[j].applyTo(arrayOfAuthRealmState[k], paramAceRealmStatus.getRetryAfter());
      } else {
        arrayOfAuthRealmState[k] = this.entries[j].applyRoute(arrayOfAuthRealmState[k], paramAceRealmStatus.getRetryAfter());
      }

    }

    return arrayOfAuthRealmState;
  }

  public long getTime() {
    this.updateTime = (this.dataStore.getLastModified() / 1000L);
    return this.updateTime;
  }

  public InetAddress getServerAddress() {
    return this.serverAddress;
  }

  public int getServerCount() {
    return this.serverCount;
  }

  public int getRetryAfter() {
    return this.retryAfter;
  }
}
