/*
 * A reply message carrying session information followed by a nonce, read only when the status is
 * 5. The incoming constructor uses the request's secondary key when the envelope is 124 bytes or
 * no key is set. With header flags of at least 5, parse also checks validity at the position after
 * the nonce.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;

public class TokenInfoPacket extends UdpMessage {

	private SessionInfo sessionInfo;
	private byte[] keyBlock;

	public TokenInfoPacket(AuthRequest request)
			throws AuthException {
		super(request);
		keyBlock = new byte[16];
	}

	public TokenInfoPacket(AuthEnvelope envelope, AuthRequest request)
			throws AuthException {
		super(envelope, request);
		keyBlock = new byte[16];
		// Either condition switches the message to the request's secondary key.
		if (envelope.getLength() == 124 || !hasKey()) {
			setKey(request.getSecondaryKey());
		}
	}

	public synchronized void parse() throws AuthException {
		super.parse();
		if (getStatus() == 5) {
			ByteBuffer buf = getBuffer();
			// SessionInfo reads its fields from the shared buffer, which leaves the nonce next.
			sessionInfo = new SessionInfo(buf);
			buf.get(getNonce());
			if (getHeader().getFlags() >= 5)
				isValidAt(buf.position());
		}
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(2048);

		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(super.toString());
		buf.append(sessionInfo);
		buf.append(AuthSessionFactory.xorDecode(""));
		return buf.toString();
	}

	/**
	 * Stays null unless a status-5 reply has been parsed.
	 */
	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}
}
