/*
 * Carries a small fixed body: an int session id followed by four single-byte fields. Outgoing
 * instances take their values from the constructor and serialize them after the superclass fields.
 * Incoming instances read them back in the same order in parse. When an incoming envelope is 124
 * bytes long, the request's secondary key is used.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;

public class ByteFieldsPacket extends UdpMessage implements AuthPayload {

	
	private int sessionId;
	private byte flagOne;
	private byte typeCode;
	private byte subType;
	private byte extraFlag;

	public ByteFieldsPacket(AuthEnvelope envelope, AuthRequest request)
			throws AuthException {
		super(envelope, request);
		// A 124-byte envelope switches this message to the request's secondary key.
		if (envelope.getLength() == 124) {
			setKey(request.getSecondaryKey());
		}
	}

	/**
	 * Constructor parameters come in a different order from the wire order, so flagOne is last
	 * here but first of the bytes on the wire.
	 */
	public ByteFieldsPacket(AuthRequest request, int sessionId, byte typeCode,
			byte subType, byte extraFlag, byte flagOne) throws AuthException {
		super(request);
		this.sessionId = sessionId;
		this.typeCode = typeCode;
		this.subType = subType;
		this.flagOne = flagOne;
		this.extraFlag = extraFlag;
	}

	
	/**
	 * Superclass fields come first, then session id (4), flagOne, typeCode, subType and extraFlag,
	 * one byte each.
	 */
	public void writeTo(ByteBuffer buf) throws AuthException {
		super.writeTo(buf);
		try {
			buf.putInt(sessionId);
			
			buf.put(flagOne);
			buf.put(typeCode);
			buf.put(subType);
			buf.put(extraFlag);
		} catch (Exception e) {
			throw new AuthException(AuthSessionFactory.xorDecode(""), e);
		}
	}

	
	/**
	 * Reads the same order as writeTo; only AuthException is caught and rethrown, so buffer
	 * underflow propagates unwrapped.
	 */
	public void parse() throws AuthException {
		try {
			super.parse();
			ByteBuffer buf = getBuffer();
			sessionId = buf.getInt();
			flagOne = buf.get();
			typeCode = buf.get();
			subType = buf.get();
			extraFlag = buf.get();
		} catch (AuthException e) {
			throw e;
		}
	}

	/**
	 * Only typeCode and subType appear in the text.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer(2048);
		
		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(super.toString());
		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(typeCode);
		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(subType);
		buf.append(AuthSessionFactory.xorDecode(""));
		return buf.toString();
	}


	public byte getTypeCode() {
		return typeCode;
	}

	public byte getSubType() {
		return subType;
	}
}
