/*
 * Creates the handler that parses a reply envelope for a given request; MessageDispatcher
 * implements it.
 */
package com.rsa.ace.techservice.udpserver;

public interface MessageFactory {
    AuthPayload createHandler(AuthEnvelope replyPacket, AuthRequest req) throws AuthException;
}
