/*
 * Request view that MessageDispatcher uses to pick and post-process reply handlers. AuthMessage
 * implements it, with most of the methods supplied by AuthPacketBase.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.ace.techservice.cipher.CipherEngine;
import com.rsa.authagent.authapi.config.AgentSessionCache;

public interface AuthRequest {
    /**
     * Values 1 to 3 match the header types for which AuthPacketBase.getCipher creates a cipher.
     */
    int TYPE_REQUEST = 1;
    int TYPE_RESPONSE = 2;
    int TYPE_ERROR = 3;

    int decodeMessage() throws AuthException;

    AuthEnvelope getPacket() throws AuthException;

    AuthPayload getHandler() throws AuthException;

    byte getCode();

    byte[] getPayload();

    MessageHeader getHeader();

    long getTimestamp();

    byte[] getMac();

    CipherEngine getCipher();

    AgentSessionCache getConfig();

    byte[] getSecondaryKey();

    byte[] getActiveKey();

    boolean hasActiveKey();

    String toString();
}
