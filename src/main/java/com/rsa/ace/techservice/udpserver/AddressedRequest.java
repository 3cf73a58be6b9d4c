/*
 * Builds a keyed request with the addressed kind, code 99. The given local address is stored so
 * that the encoded address field carries it instead of the configured local address.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.config.AgentSessionCache;

import java.net.InetAddress;

public class AddressedRequest extends KeyedRequest {

	public AddressedRequest(String nodename, String idName, String pinPwd,  InetAddress local, AgentSessionCache cache) throws AuthException {
        super(RequestBase.RequestKind.ADDRESSED_REQUEST, nodename, idName, pinPwd, cache);
        setIpBytes(local.getAddress());
	}

}
