/*
 * Builds an agent session with the addressed packet code and passes the raw bytes of the given
 * local address to setIpBytes.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.config.AgentSessionCache;

import java.net.InetAddress;

public class AddressedSession extends AgentSession {

	public AddressedSession(String nodename, String idName, String pinPwd, InetAddress local, AgentSessionCache cache) throws AuthException	{
		super(BaseSession.PacketCode.ADDRESSED_SESSION, nodename, idName, pinPwd, cache);
		setIpBytes(local.getAddress());
	}

}
