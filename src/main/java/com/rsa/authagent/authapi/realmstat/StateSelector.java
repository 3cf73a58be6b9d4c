package com.rsa.authagent.authapi.realmstat;

/**
 * Chooses the server of the realm for the next request. A server is usable
 * unless it is missing or waiting out a failure; one flagged 0x40 is passed
 * over while another server is usable, since a reply clears that flag. The
 * primary server (flags2 0x04) comes first while a mode asks for it, then the
 * servers are taken in turn.
 */
public class StateSelector {
  private final AuthRealmState[] states;
  private boolean primaryMode;
  private boolean fallbackMode;
  private int next = 0;
  private int last = -1;

  public StateSelector(AuthRealmState[] states) {
    this.states = states;
  }

  public void setPrimaryMode(boolean primaryMode) {
    this.primaryMode = primaryMode;
  }

  public void setFallbackMode(boolean fallbackMode) {
    this.fallbackMode = fallbackMode;
  }

  /** The index of a usable server, or -1. */
  public int nextIndex() {
    if (primaryMode || fallbackMode) {
      for (int i = 0; i < states.length; i++) {
        if (isUsable(i) && states[i].hasFlags2((byte) 0x04)) {
          return last = i;
        }
      }
    }
    for (int k = 0; k < states.length; k++) {
      int i = (next + k) % states.length;
      if (isUsable(i)) {
        next = i + 1;
        return last = i;
      }
    }
    return -1;
  }

  /** The index of another usable server than the last one chosen, or -1. */
  public int fallbackIndex() {
    for (int k = 1; k < states.length; k++) {
      int i = (last + k + states.length) % states.length;
      if (isUsable(i)) {
        return last = i;
      }
    }
    return -1;
  }

  private boolean isUsable(int i) {
    return isAvailable(i) && (!states[i].hasFlags((byte) 0x40) || !hasUnflagged());
  }

  private boolean isAvailable(int i) {
    return states[i] != null && !states[i].isExpired();
  }

  private boolean hasUnflagged() {
    for (int i = 0; i < states.length; i++) {
      if (isAvailable(i) && !states[i].hasFlags((byte) 0x40)) {
        return true;
      }
    }
    return false;
  }

  public String toString() {
    return "servers=" + states.length + " primaryMode=" + primaryMode
        + " fallbackMode=" + fallbackMode + " last=" + last;
  }
}
