/*
 * A reply message whose body is an int value followed by a nonce, read only when the status is 2.
 * The incoming constructor switches to the request's secondary key when the envelope is 124 bytes
 * long or when no key is set. With header flags of at least 5, parse also checks validity at the
 * position after the nonce.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;

public class NumberedPacket extends UdpMessage {

	private int value;
	private byte[] keyBlock;

	public NumberedPacket(AuthRequest request)
			throws AuthException {
		super(request);
		keyBlock = new byte[16];
	}

	public NumberedPacket(AuthEnvelope envelope, AuthRequest request)
			throws AuthException {
		super(envelope, request);
		keyBlock = new byte[16];
		// Unlike ByteFieldsPacket, a missing key also triggers the switch to the secondary key.
		if (envelope.getLength() == 124 || !hasKey()) {
			setKey(request.getSecondaryKey());
		}
	}


	/**
	 * Synchronized, so concurrent parses of one instance do not interleave their buffer reads.
	 */
	public synchronized void parse() throws AuthException {
		super.parse();
		if (getStatus() == 2) {
			ByteBuffer buf = getBuffer();
			value = buf.getInt();
			// Fills the array returned by getNonce in place, so that array's length sets how many
			// bytes are read.
			buf.get(getNonce());
			if (getHeader().getFlags() >= 5)
				isValidAt(buf.position());
		}
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(2048);

		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(super.toString());
		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(value);
		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(keyBlock);
		buf.append(AuthSessionFactory.xorDecode(""));
		return buf.toString();
	}
}
