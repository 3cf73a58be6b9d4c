package com.rsa.authagent.authapi;

import com.rsa.ace.techservice.udpserver.SessionInfo;
import com.rsa.ace.techservice.udpserver.UdpException;
import com.rsa.authagent.authapi.authmsg.AuthFlowHandler;
import com.rsa.authagent.authapi.authmsg.UdpAuthTransport;
import com.rsa.authagent.authapi.logger.AgentDebugger;
import com.rsa.authagent.authapi.realmstat.AgentCore;

import java.net.InetAddress;

/**
 * <p>
 * An authentication session against the Authentication Manager.
 * Every method except the constructor fails once the session is closed.
 * </p>
 */
public class UserSession implements AuthSession {
  private AuthFlowHandler flowHandler = null;
  private PinData               pinData;
  private AgentCore      realm = null;
    private UdpAuthTransport             connection = null;
  private String lastUser;
  private int                authStatus = 1;

  /**
   * Authenticates a User using a username and passcode.
   *
   * @param userID the User Id to authenticate
   * @param passCode the Pin and Token Code concatenated
   * @return {@link #getAuthStatus}
   * @throws AuthAgentException thrown if the session is closed or the
   *   authentication cannot be attempted.
   * @see #getAuthStatus
   */
  public int check (String userID, String passCode)
      throws AuthAgentException {
    checkOpen();
    authStatus = flowHandler.authenticate(userID, passCode);
    return authStatus;
  }


;

  /**
   * Authenticates a User from a client computer using a username and passcode.
   *
   * @param userID the User Id to authenticate
   * @param passCode the Pin and Token Code concatenated
   * @param clientAddr the address of the client computer
   * @return {@link #getAuthStatus}
   * @throws AuthAgentException thrown if the session is closed or the
   *   authentication cannot be attempted.
   * @see #getAuthStatus
   */
  public int clientCheck (String userID, String passCode,
      InetAddress clientAddr) throws AuthAgentException {
    checkOpen();
    authStatus = flowHandler.authenticateAt(userID, passCode, clientAddr);
    return authStatus;
  }

  /**
   * Closes the Authentication session and cleans up all associated 
   * resources.
   * @throws AuthAgentException thrown if the session is already closed. 
   */
  public void close () throws AuthAgentException {
    checkOpen();
    connection.close();
    flowHandler = null;
    pinData = null;
    realm = null;
    connection = null;
    lastUser = null;
    authStatus = 1;
  }

  /**
   * Returns the Authentication Manager time.
   */
  public long getAceTime () throws AuthAgentException {
    checkOpen();
    return realm.getSessionCache().getCurrentTime();
  }

  /**
   * Returns the status code of the most recent authentication operation.
   *
   * @return the status code of the most recent authentication operation.
   * @throws AuthAgentException thrown if the session is closed. 
   *
   * @see #check
   * @see #pin
   * @see #next
   * @see #lock
   */
  public int getAuthStatus () throws AuthAgentException {
      checkOpen();
      return authStatus;
  }

  /**
   * Returns the message from the most recent reply of the Server.
   * @throws AuthAgentException thrown if the session is closed. 
   */
  public String getShell () throws AuthAgentException {
    checkOpen();
    return flowHandler.getMessage();
  }


;

  /**
   * Returns the PIN data of the current challenge.
   * @throws AuthAgentException thrown if the session is closed or there
   *   is no challenge.
   */
  public PinData getPinData () throws AuthAgentException {
    checkOpen();
    SessionInfo request = flowHandler.getChallenge();
    if (request == null) {
      throw new AuthAgentException(AuthSessionFactory.xorDecode(""));
    }
    pinData = new PinDataWrapper(request); 
    return pinData;
  }

  /**
   * Locks the specified user. If the request fails and the realm is not
   * strict, the failure is only traced and the status becomes 0.
   * @param userID The User Id to lock.
   * @return {@link #getAuthStatus} result of the lock request.
   * @throws AuthAgentException thrown if the session is closed, or the
   *   request fails and the realm is strict.
   * 
   * @see #getAuthStatus
   */
  public int lock (String userID) throws AuthAgentException {
    checkOpen();
    try {
      authStatus = flowHandler.lock(userID);
    } catch (AuthAgentException e) {
      if (realm.getSessionCache().isStrict()) {
        throw e;
      }
      AgentDebugger.trace(AuthSessionFactory.xorDecode(""));
      authStatus = 0;
    }
    return authStatus;
  }


;

  /**
   * Supplies the next passcode requested by a prior <tt>check</tt> or
   * <tt>next</tt>.
   *
   * @param passCode the next passcode
   * @return {@link #getAuthStatus} result of the authentication attempt.
   * @throws AuthAgentException thrown if the session is closed or the
   *   request fails.
   * @see #getAuthStatus
   */
  public int next (String passCode) throws AuthAgentException {
    checkOpen();
    authStatus = flowHandler.submitNextCode(passCode);
    return authStatus;
  }
;

  /**
   * Supplies a new PIN.
   *
   * @param pinCode the new PIN
   * @return {@link #getAuthStatus()} result of the operation.
   * @throws AuthAgentException thrown if the session is closed or the
   *   request fails.
   *
   * @see #getAuthStatus
   */
  public int pin (String pinCode) throws AuthAgentException {
    checkOpen();
    authStatus = flowHandler.submitNewPin(pinCode);
    return authStatus;
   }
;

  protected UserSession (AgentCore ctx) throws AuthAgentException {
    realm = ctx;
    try {
      connection = new UdpAuthTransport(realm);
      flowHandler = new AuthFlowHandler(connection);
      realm.getSessionCache().setStrict(false);
      if (!realm.getSessionCache().isInitialized()) {
        flowHandler.begin();
      }
    } catch (UdpException ace) {
      AgentDebugger.trace(
					 AuthSessionFactory.xorDecode("") + ace.getMessage());
      throw new AuthAgentException(ace.toString());
    } catch (AuthAgentException e) {
      connection.close();
      throw e;
    }
  }

  protected void checkOpen () throws AuthAgentException {
    if (flowHandler == null || realm == null || connection == null) {
      throw new AuthAgentException(AuthSessionFactory.xorDecode(""));
    }
  }

}
