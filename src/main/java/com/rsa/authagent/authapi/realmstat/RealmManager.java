/*
 * Chooses which AuthRealmState each outgoing request uses and feeds results back into the shared
 * AceRealmStatus. The constructor builds the status and runs a forced refresh, which creates a
 * StateSelector over the current states. resolve() then picks or fails over to a state, and for
 * some protocols it appends records to the request payload. onResponse() and onFailure() report
 * back afterwards. Challenge responses can carry a node table, a key record or security records,
 * which rewrite the states and can force another refresh. Most methods that share state are
 * synchronized on this instance.
 */
package com.rsa.authagent.authapi.realmstat;

import com.rsa.ace.techservice.udpserver.AgentSession;
import com.rsa.ace.techservice.udpserver.AuthKeyRecord;
import com.rsa.ace.techservice.udpserver.AuthException;
import com.rsa.ace.techservice.udpserver.AuthPayload;
import com.rsa.ace.techservice.udpserver.AuthRequest;
import com.rsa.ace.techservice.udpserver.ChallengeResponse;
import com.rsa.ace.techservice.udpserver.AddressRecord;
import com.rsa.ace.techservice.udpserver.DataBlock;
import com.rsa.ace.techservice.udpserver.HelloRecord;
import com.rsa.ace.techservice.udpserver.NodeEntry;
import com.rsa.ace.techservice.udpserver.NodeTable;
import com.rsa.ace.techservice.udpserver.SecurityRecords;
import com.rsa.ace.techservice.udpserver.PaddedRecord;
import com.rsa.ace.techservice.udpserver.UdpException;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.authmsg.UdpAuthTransport;
import com.rsa.authagent.authapi.datarepository.StoreDescriptor;
import com.rsa.authagent.authapi.logger.AgentDebugger;

import java.util.Random;

/**
 * RealmManager keeps the server state used in the exchanges between the agent and the servers:
 *     - selects the server to contact for each request
 *     - adds the known state to outgoing requests
 *     - applies server configuration updates received in responses
 *     - handles retry and failover when a server cannot be reached
 */
public class RealmManager {

  private AceRealmStatus aceStatus;

  private StateSelector selector;

  private long timestamp;

  /**
   * Number of challenges before the first forced refresh is 5. After that threshold is reached
   * once, it is raised to 1000.
   */
  private static final int MAX_CHECK_LIMIT = 1000;
  private static final int BASE_CHECK_LIMIT = 5;

  /**
   * State used for the request being resolved. It always points into aceStatus's array, or to
   * lastState after a send failure.
   */
  private AuthRealmState currentState;

  /**
   * Last state that produced a response. ensureSession tries it first after a send failure.
   */
  private AuthRealmState lastState;

  private int currentIndex;

  /**
   * Set when a protocol 92/93 request is resolved and cleared by refresh. Protocol 103 fails over
   * only while it is set.
   */
  private AuthRealmState pendingState;

  private boolean needsRefresh = true;

  private int checkCount = 0;

  private int checkLimit;

  private long now = 0;

  /**
   * Earliest time in milliseconds for an unforced refresh. 0 means no refresh has run yet, which
   * refresh uses to choose the selector mode.
   */
  private long nextRefresh = 0;

  private Random random;

  /**
   * These three flags decide which records a protocol 92/93 request carries. handleChallenge turns
   * each off once the matching data comes back.
   */
  private boolean primaryEnabled;

  private boolean secondaryEnabled;

  private boolean tertiaryEnabled;

  /**
   * Highest node-table id applied so far. Older or equal tables are ignored.
   */
  private int lastSerial;


  private static final long FAILOVER_WINDOW_MS = 300000;
  private static final long MIN_BACKOFF_MS = 5000;
  /**
   * Grows by one per refresh and is capped at 10, stretching the unforced refresh interval.
   */
  private int  backoffCount = 0;
  public RealmManager(StoreDescriptor descriptor) {
    checkLimit = BASE_CHECK_LIMIT;
    // aceStatus is still null during construction, so this block runs every time.
    if (aceStatus == null) {
      aceStatus = new AceRealmStatus(descriptor);
      primaryEnabled = true;
      secondaryEnabled = true;
      tertiaryEnabled = true;
      lastSerial = 0;
      pendingState = null;
      lastState = null;
    }
    refresh(true);
  }

  private synchronized void refresh(boolean force) {

    now = System.currentTimeMillis();

    // An unforced call inside the backoff window does nothing.
    if (!force && now < nextRefresh) {
      return;
    }
    currentIndex = 0;
    // Needs at least one address state, because index 0 is read.
    currentState = aceStatus.getAddressState(0);


    StateSelector newSelector = new StateSelector(aceStatus.getAddressStates());


    if (aceStatus.getServerCount() != 0) {
      // Primary mode is used when the config gave a server count, otherwise fallback mode. The
      // argument is true only on the very first refresh.
      newSelector.setPrimaryMode(nextRefresh == 0);
    } else {
      newSelector.setFallbackMode(nextRefresh == 0);
    }

    selector = newSelector;
    pendingState = null;
    checkCount = 0;
    needsRefresh = false;

    random = new Random();
    nextRefresh = now + random.nextInt((int) MIN_BACKOFF_MS) + MIN_BACKOFF_MS;
    // The delay is 5000 ms times backoffCount plus 0 to 4999 ms. The first refresh waits 0 to 4999
    // ms, and the second 5000 to 9999 ms. From the eleventh on, the count stays at 10, giving
    // 50000 to 54999 ms.
    nextRefresh = now + MIN_BACKOFF_MS * backoffCount++ + random.nextInt((int) MIN_BACKOFF_MS);
    if (backoffCount > 10) {
      backoffCount = 10;
    }

    aceStatus.persist();
  }

  private boolean applyNodeTable(NodeTable table) {
    boolean changed = false;
    int matchedCount = 0;

    int count = 0;
    // The lastSerial update below happens before any entry is applied, so a table is applied at
    // most once.
    if (table.getTableId() <= this.lastSerial) {
      return false;
    }
    this.lastSerial = table.getTableId();

    NodeEntry[] nodes = table.getNodes();
    int newCount = nodes.length;

    AuthRealmState[] states = this.aceStatus.getAddressStates();

    boolean[] stateMatched = new boolean[states.length];

    boolean[] nodeMatched = new boolean[nodes.length];

    for (int nodeIdx = 0; nodeIdx < nodes.length; nodeIdx++)
    {
      nodeMatched[nodeIdx] = false;
      // Nodes are matched to states by address hash code. Null nodes and addresses hashing to 0
      // are dropped and not counted as new.
      if ((nodes[nodeIdx] != null) && (nodes[nodeIdx].getPrimaryAddress().hashCode() != 0)) {
        for (int stateIdx = 0; stateIdx < states.length; stateIdx++)
        {
          if (nodeIdx == 0) {
            stateMatched[stateIdx] = false;
          }
          if ((states[stateIdx] == null) || (states[stateIdx].
                  getAddress().hashCode() != nodes[nodeIdx].getPrimaryAddress().hashCode()))
            continue;
          states[stateIdx].addFlags2((byte) 1);
          // Only one state keeps flags2 0x4: it is cleared everywhere before being set on the
          // matched state.
          if (nodes[nodeIdx].getFlags().hasFlag40()) {
            for (int idx = 0; idx < states.length; idx++) {
              states[idx].removeFlags2((byte) 4);
            }
            states[stateIdx].addFlags2((byte) 4);
          }
          if (stateMatched[stateIdx] == false) {
            stateMatched[stateIdx] = true;
            matchedCount++;
          }
          if (nodeMatched[nodeIdx] == false) {
            nodeMatched[nodeIdx] = true;
            newCount--;
          }
          // changed becomes true when handleEvent returns false for any matched state.
          changed |= !states[stateIdx].handleEvent(nodes[nodeIdx].getMode());
          states[stateIdx].updateFromSet(nodes[nodeIdx]);
          break;
        }
      }
      else {
        newCount--;
      }
    }
    // For example, states [A, B, C] with nodes [B, D, null] give matchedCount 1 and newCount 1.
    // The result is [B, D], or just [D] after trimming if B fails validate(). Unmatched states A
    // and C are dropped.
    AuthRealmState[] merged = new AuthRealmState[matchedCount + newCount];
    for (int stateIdx = 0; stateIdx < states.length; stateIdx++) {
      if ((stateMatched[stateIdx] == false) ||
              (!states[stateIdx].validate()))
        continue;
      merged[(count++)] = states[stateIdx];
    }

    for (int nodeIdx = 0; nodeIdx < nodes.length; nodeIdx++) {
      if ((nodes[nodeIdx] == null) ||
              (nodes[nodeIdx].
                      getPrimaryAddress()
                      .hashCode() == 0) ||
              (nodeMatched[nodeIdx] != false)) continue;
      merged[count] = new AuthRealmState(nodes[nodeIdx].getPrimaryAddress());
      if (nodes[nodeIdx].getMode() == 2) {
        merged[count].
                addFlags((byte) 64);
      }
      if (nodes[nodeIdx].getFlags().hasFlag40()) {
        for (int stateIdx = 0; stateIdx < states.length; stateIdx++) {
          states[stateIdx].removeFlags2((byte) 4);
        }
        // 5 is 0x4 plus 0x1: this new node becomes the only holder of flag 0x4.
        merged[count].
                addFlags2((byte) 5);
      }
      else {
        merged[count].addFlags2((byte) 1);
      }
      merged[count].setState(this.aceStatus.getRetryAfter());
      merged[(count++)].updateFromSet(nodes[nodeIdx]);
      changed = true;
    }
    // The array is shorter than planned when matched states failed validate(), so the unused tail
    // is cut off.
    if (count < merged.length) {
      AuthRealmState[] trimmed = new AuthRealmState[count];
      for (int idx = 0; idx < count; idx++) {
        trimmed[idx] = merged[idx];
      }
      this.aceStatus.setAddressStates(trimmed);
    }
    else {
      this.aceStatus.setAddressStates(merged);
    }
    return changed;
  }

  private boolean applyKeyRecord(AuthKeyRecord record, AuthRealmState state)
  {
    boolean changed = false;
    if (record.getFlags().hasFlag80()) {
      // A flag-0x80 record is applied only to a state with flags2 16 that has none of 64, 1 or 2.
      // Otherwise it returns false.
      if ((state.hasFlags2((byte) 64)) || (state.hasFlags2((byte) 1)) || (state.hasFlags2((byte) 2)) ||
              (!state.hasFlags2((byte) 16))) return changed;
      state.addFlags2((byte) 32);
      state.addFlags2((byte) 1);
      if (record.getFlags().hasFlag40()) {
        AuthRealmState[] states = this.aceStatus.getAddressStates();
        for (int idx = 0; idx < states.length; idx++) {
          states[idx].removeFlags2((byte) 4);
        }
        // 37 is 32 plus 4 plus 1: this state becomes the only one with 0x4.
        state.addFlags2((byte) 37);
      }
      if (record.getServerAddress().equals(state.getAddress())) return changed;
    }
    AuthRealmState[] states = this.aceStatus.getAddressStates();

    for (int idx = 0; idx < states.length; idx++) {
      // Every state whose address hash equals the record's server address is updated, and the last
      // match decides the result.
      if (record.getServerAddress().hashCode() != states[idx].getAddress().hashCode()) {
        continue;
      }
      changed = !states[idx].handleEvent(record.getKeyVersion());
    }

    return changed;
  }

  private boolean applySecurityRecords(SecurityRecords records)
  {
    boolean changed = false;

    AgentDebugger.traceFlow(records.toString());

    this.aceStatus.setSharedSecret(records.getSignature());

    // Always returns false, so security records alone never force a refresh.
    return changed;
  }

  private synchronized void ensureSession(UdpAuthTransport transport)
          throws UdpException
  {
    selectState(transport);
    int attempts = 0;
    // The loop runs while the state still has retries pending or its timestamp is over 300000 ms
    // old. updateAddress refreshes that timestamp on each response. The loop repeats only through
    // the continue below; a successful send, or any other path, ends it.
    while ((this.currentState.getRetryCount() != 0) || (System.currentTimeMillis() - this.currentState.getTimestamp() > 300000L)) {
      try {
        this.currentState.sendTo(transport);
      }
      catch (UdpException e) {
        // Allows up to one more failure than there are states, then rethrows the send error.
        if (attempts++ <= this.aceStatus.getAddressStates().length)
        {
          AgentDebugger.traceNormal(AuthSessionFactory.xorDecode("") + e);
          AuthRealmState previous = this.currentState;
          // On the first failure with a known lastState, the method switches to it and ends the
          // loop without sending again.
          if ((attempts == 1) && (this.lastState != null)) {
            this.currentState = this.lastState;
            AgentDebugger.traceNormal(AuthSessionFactory.xorDecode("") + this.lastState.toString());
          }
          else {
            AgentDebugger.traceNormal(AuthSessionFactory.xorDecode(""));
            failoverState(transport);
            // retry only when the failover moved to another server
            if (previous.getAddress() != this.currentState.getAddress()) {
              continue;
            }
          }
        }
        else throw e;
      }
      break;
    }
  }

  private synchronized void selectState(UdpAuthTransport transport)
          throws UdpException
  {
    int index = this.selector.nextIndex();
    // An exhausted selector gets one forced refresh, which builds a new selector, before the
    // method gives up with UdpException.
    if (index < 0) {
      refresh(true);
      index = this.selector.nextIndex();
      if (index < 0) {
        throw new UdpException(AuthSessionFactory.xorDecode("") + this.selector.toString());
      }
    }
    this.currentIndex = index;
    this.currentState = this.aceStatus.getAddressState(this.currentIndex);
  }

  private synchronized void failoverState(UdpAuthTransport transport)
          throws UdpException
  {
    int index = this.selector.fallbackIndex();
    // When the selector has no fallback, it picks a normal next state instead.
    if (index < 0) {
      selectState(transport);
      return;
    }
    this.currentIndex = index;
    this.currentState = this.aceStatus.getAddressState(this.currentIndex);
  }

  public synchronized AuthRealmState resolve(AuthRequest request, UdpAuthTransport transport)
          throws UdpException
  {
    switch (request.getHeader().getProtocol())
    {
      case 2:
      case 5:
      case 97:
      case 98:
        // These protocols reuse the transport's last server. Without one they fall through into
        // default.
        if (transport.getLastServer() != null) {
          AgentDebugger.traceFlow(AuthSessionFactory.xorDecode("")
                  + transport.getLastServer());
          return transport.getLastServer();
        }
      default:
        // Only states with pending retries go through ensureSession. Otherwise the current state
        // is reused as is. The break keeps default from running into case 93 below it.
        if (this.currentState.getRetryCount() > 0) {
          ensureSession(transport);
        }
        break;
      case 93:
      case 92:
        ensureSession(transport);
        this.pendingState = this.currentState;
        DataBlock block = ((AgentSession)request).getPayloadBlock();

        // Each record is added only while its flag is on. handleChallenge clears tertiary on a key
        // record, secondary on an address table, and primary on security records.
        if (this.tertiaryEnabled) {
          block.append(new AddressRecord(this.currentState.getPeerAddress()).toBytes());
        }
        if (this.secondaryEnabled) {
          block.append(new HelloRecord().toBytes());
        }
        if (this.primaryEnabled) {
          block.append(new PaddedRecord().toBytes());
        }
        this.currentState.setSampleIndex(this.currentState.getSampleIndex() + 1);

        break;

      case 103:
        if (this.pendingState == null) {
          ensureSession(transport);
        }
        else failoverState(transport);
        break;
    }

    return this.currentState;
  }

  public synchronized void onFailure(boolean success, AuthRealmState state)
  {
    AgentDebugger.trace(AuthSessionFactory.xorDecode("") + state);
    // Despite its name, false marks the state failed and forces a refresh. true only traces.
    if (!success) {
      state.markFailed();
      refresh(true);
    }
  }

  private void updateAddress(AuthPayload payload, AuthRealmState state) {
    try {
      if (state.getPeerAddress() == null) {
        state.setPeerAddress(payload.getPacket().getAddress());
      } else if (state.getPeerAddress().getHostAddress().compareTo(payload.getPacket().getAddress().getHostAddress()) != 0) {
        state.setPeerAddress(payload.getPacket().getAddress());
      }

    }
    catch (AuthException e)
    {
      AgentDebugger.trace(AuthSessionFactory.xorDecode("") + e);
    }

    // This fresh timestamp is what ensureSession compares against its 300000 ms limit.
    state.setTimestamp(System.currentTimeMillis());
    state.clearActive();
    state.reset();
    // Clears flag 32, which applyKeyRecord sets on a state.
    state.removeFlags2((byte)32);
  }

  private void handleChallenge(ChallengeResponse resp, AuthRealmState state, long rtt)
  {
    this.checkCount += 1;

    state.recordRtt(rtt);

    AgentDebugger.traceFlow(AuthSessionFactory.xorDecode("") + state.getAddress() + AuthSessionFactory.xorDecode("") + state.getAverageRtt());

    // refresh resets checkCount. With the initial limit of 5, the fifth challenge after a refresh
    // forces the next one, and later forcing needs 1000 challenges.
    if (this.checkCount >= this.checkLimit) {
      this.checkLimit = MAX_CHECK_LIMIT;
      this.needsRefresh = true;
    }
    if (resp.getRecordSet() != null) {
      this.primaryEnabled = false;
      this.needsRefresh |= applySecurityRecords(resp.getRecordSet());
    }
    if (resp.getAddressTable() != null) {
      this.secondaryEnabled = false;
      this.primaryEnabled = true;
      this.needsRefresh |= applyNodeTable(resp.getAddressTable());
    }
    if (resp.getKeyRecord() != null) {
      this.tertiaryEnabled = false;
      this.needsRefresh |= applyKeyRecord(resp.getKeyRecord(), state);
    }
    // A session id newer than the last applied table turns the Hello record back on.
    if (resp.getSessionId() > this.lastSerial) {
      this.secondaryEnabled = true;
    }
    // Even when no refresh was requested, this still refreshes once the backoff window has passed.
    refresh(this.needsRefresh);
  }

  public synchronized void onResponse(AuthPayload payload, AuthRealmState state, long rtt)
  {
    updateAddress(payload, state);
    if (payload.getStatus() == 25) {
      handleChallenge((ChallengeResponse)payload, state, rtt);
    }
    // Set for every response, so ensureSession can return to the last server that answered.
    this.lastState = state;
  }

  public AceRealmStatus getStatus() {
    return this.aceStatus;
  }

}
