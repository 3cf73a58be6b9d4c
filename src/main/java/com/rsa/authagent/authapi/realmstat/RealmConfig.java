/*
 * Loads a text options store into a list of route entries and merges them into realm address
 * states. The constructor opens the store through the factory picked by the descriptor's store
 * type, then tokenize reads name/value pairs and parseEntry sorts each one by its mode. Depending
 * on the mode, a pair goes into the entry list, the server address or the retry value, and
 * addEntry merges entries that share a host address. selectEntries later combines those entries
 * with the states from an AceRealmStatus, and getTime reports the store's modification time.
 */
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
  /**
   * Grows one slot at a time in addEntry; only the first entryCount slots hold entries.
   */
  private AuthRealmRoute[] entries;
  private int entryCount = 0;
  /**
   * Counts every mode 2 pair, including ones later merged into an existing address.
   */
  private int serverCount;
  private InetAddress serverAddress;
  private int retryAfter = 0;
  public RealmConfig(StoreDescriptor descriptor) throws DataStoreException, AuthAgentException
  {
    this.repository = StoreFactory.getFactory(descriptor.getStoreType());
    this.dataStore = this.repository.createStore(descriptor.getOptionsPath());
    // Parsing runs before the trace loop so the loop lists the merged entries.
    tokenize();
    AgentDebugger.trace(AuthSessionFactory.xorDecode(""));
    for (int i = 0; i < this.entryCount; i++)
      AgentDebugger.trace(AuthSessionFactory.xorDecode("\\") + i + AuthSessionFactory.xorDecode("^") + this.entries[i].toString());
  }

  private void tokenize() throws DataStoreException, AuthAgentException
  {
    ByteArrayInputStream input = new ByteArrayInputStream(this.dataStore.readBytes());

    this.serverCount = 0;
    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
    StreamTokenizer tokenizer = new StreamTokenizer(reader);
    // resetSyntax makes every character ordinary, so line breaks come back as single-character
    // tokens rather than being skipped.
    tokenizer.resetSyntax();
    // '=' is whitespace, so "name=value" yields two word tokens; spaces are word characters, so "a
    // = b" gives "a " and " b" with the spaces kept.
    tokenizer.whitespaceChars(61, 61);
    tokenizer.wordChars(44, 57);
    tokenizer.wordChars(32, 32);
    tokenizer.wordChars(65, 90);
    tokenizer.wordChars(95, 95);
    tokenizer.wordChars(97, 122);
    // ';' starts a comment that runs to the end of the line.
    tokenizer.commentChar(59);
    // An IOException ends parsing and keeps the entries read so far.
    try {
      int token = tokenizer.nextToken();
      while (token != StreamTokenizer.TT_EOF) {
        if (token == StreamTokenizer.TT_WORD) {
          String value = null;
          String name = tokenizer.sval;
          // If the token after a name is not a word, such as a line break, value stays null and
          // that token is consumed.
          if (tokenizer.nextToken() == StreamTokenizer.TT_WORD)
            value = tokenizer.sval;
          parseEntry(name, value);
        }
        token = tokenizer.nextToken();
      }
    }
    catch (IOException e)
    {
    }
  }

  private void parseEntry(String name, String value)
    throws AuthAgentException
  {
    AuthRealmRoute route = new AuthRealmRoute(name, value);
    // Mode 2 counts a server and then falls through to be stored like modes 1 and 4. Mode 8 only
    // sets the server address, and mode 16 without an address only sets the retry value. Any other
    // mode is dropped.
    switch (route.getMode()) {
    case 2:
      this.serverCount += 1;
    case 1:
    case 4:
      addEntry(route);
      break;
    case 8:
      this.serverAddress = route.getLocalAddress();
      break;
    case 16:
      if (route.getLocalAddress() == null) {
        this.retryAfter = route.getFlags();
      } else {
        addEntry(route);
      }
    case 3:
    case 5:
    case 6:
    case 7:
    }
  }

  private void addEntry(AuthRealmRoute route)
  {
    int i = 0;
    // Matches on host address strings; a match merges the new route into the existing entry and
    // breaks with i below entryCount, so nothing is appended.
    for (i = 0; i < this.entryCount; i++) {
      if (this.entries[i].getLocalAddress().getHostAddress().compareTo(route.getLocalAddress().getHostAddress()) != 0) continue;
      this.entries[i].mergeFrom(route);
      break;
    }

    // Reached with i equal to entryCount only when no entry matched; a full array is copied into
    // one a slot longer.
    if (i >= this.entryCount) {
      if (this.entries == null) {
        this.entries = new AuthRealmRoute[1];
      }
      else if (this.entryCount >= this.entries.length) {
        AuthRealmRoute[] grown = new AuthRealmRoute[this.entries.length + 1];
        for (int j = 0; j < this.entries.length; j++)
          grown[j] = this.entries[j];
        this.entries = grown;
      }
      this.entries[this.entryCount++] = route;
    }
  }

  /**
   * For each entry, pickIndex chooses a slot among the first i states. A result equal to i means
   * append, so the array is copied one longer and applyTo fills the new null slot; any other index
   * is updated in place by applyRoute. Example: with 3 states, a pick of 3 grows the array to 4
   * and fills index 3.
   */
  public AuthRealmState[] selectEntries(AceRealmStatus status) {
    AuthRealmState[] states = status.getAddressStates();
    int i = states.length;

    for (int j = 0; j < this.entryCount; j++) {
      if (this.entries[j] == null) continue;
      int k = this.entries[j].pickIndex(states, i);
      if (k == i) {
        i++;
        AuthRealmState[] grown = new AuthRealmState[i];
        for (int m = 0; m < i - 1; m++)
          grown[m] = states[m];
        states = grown;
        states[k] = this.entries[j].applyTo(states[k], status.getRetryAfter());
      } else {
        states[k] = this.entries[j].applyRoute(states[k], status.getRetryAfter());
      }

    }

    return states;
  }

  public long getTime() {
    // The store's value is divided by 1000 and truncated, so 1500 becomes 1; the result is also
    // kept in updateTime.
    this.updateTime = this.dataStore.getLastModified() / 1000L;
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
