/*
 * Declares the calls of one authentication session: check a passcode, optionally for a client
 * address; answer next-code or new-PIN steps; lock a user; read the status, server time, getShell
 * text and PIN policy; then close it.
 */
package com.rsa.authagent.authapi;

import java.net.InetAddress;

/** An authentication session; see {@link UserSession}. */
public interface AuthSession {
    int check(String userID, String passCode) throws AuthAgentException;

    int clientCheck(String userID, String passCode, InetAddress clientAddr) throws AuthAgentException;

    void close() throws AuthAgentException;

    long getAceTime() throws AuthAgentException;

    int getAuthStatus() throws AuthAgentException;

    String getShell() throws AuthAgentException;

    PinData getPinData() throws AuthAgentException;

    int lock(String userID) throws AuthAgentException;

    int next(String passCode) throws AuthAgentException;

    int pin(String pinCode) throws AuthAgentException;
}
