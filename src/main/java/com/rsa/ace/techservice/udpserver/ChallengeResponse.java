/*
 * Encodes and decodes the challenge-response body. Writing puts out session id, clock offset,
 * version, 4 zero bytes, the payload's append count, 7 zero bytes and the payload block. Parsing
 * reads the same fixed fields, but only for status 25 or 6. For headers with flags of at least 5,
 * it then walks recordCount raw records and keeps one security record set, one key record and one
 * address table. The parsed pieces are exposed through getters.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class ChallengeResponse extends NamedUdpMessage implements AuthPayload {

	/**
	 * Returned as the body size.
	 */
	private static final int PACKET_TYPE = 436;
	
	private int sessionId;

	private int clockOffset;            // (msec) time difference relative to agent's clock
	/**
	 * Default for outgoing messages; parse replaces it.
	 */
	private int version = 2;
	private DataBlock payload;

	private int recordCount;

	private AuthKeyRecord keyRecord;
	private NodeTable addressTable;
	private SecurityRecords recordSet;

	
	/**
	 * The incoming form starts with an empty DataBlock, which parse never fills.
	 */
	public ChallengeResponse(AuthEnvelope env, AuthRequest authRequest)
			throws AuthException {
		super(env, authRequest);
		payload = new DataBlock();
	}

	public ChallengeResponse(AuthRequest authRequest, String pin, byte[] token,
			DataBlock payload) throws AuthException {
		super(authRequest, pin, token);
		// Milliseconds between now and the request's timestamp, cast to int.
		clockOffset = (int) (System.currentTimeMillis() - authRequest
				.getTimestamp());
		this.payload = payload;
	}

	public void writeTo(ByteBuffer buf) throws AuthException {
		super.writeTo(buf);
		try {
			buf.putInt(sessionId);
			buf.putInt(clockOffset);
			buf.putInt(version);
			buf.put(new byte[4]);
			buf.put((byte) payload.getAppendCount());
			buf.put(new byte[7]);
			payload.writeTo(buf);
		} catch (Exception e) {
			throw new AuthException(AuthSessionFactory.xorDecode(""), e);
		}
	}

	public void parse() throws AuthException {
		super.parse();
		int status = getStatus();

		// For any other status, the body fields keep their defaults.
		if (status == 25 || status == 6) {
			ByteBuffer buffer = getBuffer();
			sessionId = buffer.getInt();
			clockOffset = buffer.getInt();
			version = buffer.getInt();
			byte[] reserved1 = new byte[4];
			buffer.get(reserved1);
			// Masks to an unsigned count from 0 to 255; for example, byte 0xF0 gives 240 rather
			// than -16.
			recordCount = buffer.get() & 0xFF;

			byte[] reserved2 = new byte[7];
			buffer.get(reserved2);

			// 64 * 5 = 320 bytes, the size of a DataBlock, must be valid past this point. The
			// position is reset to location afterwards, so records are read from just after the
			// reserved bytes.
			int location = buffer.position();
			// records are only read from version 5 headers with room for them
			if (getHeader().getFlags() >= 5
					&&  isValidAt(location + 64 * 5)) {
				buffer.position(location);
				for (int n = 0; n < recordCount; n++) {
					try {
						RawRecord rec = new RawRecord(buffer);
						// Records of other types are read and dropped; a later record of a kept
						// type replaces an earlier one.
						if (rec.getHeader().getType() == RecordType.TYPE_4_LEN_128.getType())
							recordSet = new SecurityRecords(rec);
						else if (rec.getHeader().getType() == RecordType.TYPE_2_LEN_88.getType())
							keyRecord = new AuthKeyRecord(rec);
						else if (rec.getHeader().getType() == RecordType.TYPE_1_LEN_232.getType())
							addressTable = new NodeTable(rec);
					} catch (UnknownHostException e) {
						// NodeTable's address errors become AuthException, with the exception text
						// appended to the message.
						throw new AuthException(AuthSessionFactory.xorDecode("")
								+ e);
					}
				}
			}
		}
	}

	public int getBodySize() {
		return PACKET_TYPE;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(2048);

		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(super.toString());
		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(sessionId);
		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(clockOffset);
		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(version);
		buf.append(AuthSessionFactory.xorDecode(""));
		buf
				.append(payload == null ? AuthSessionFactory.xorDecode("")
						: payload
								.toString());
		buf.append(AuthSessionFactory.xorDecode(""));
		return buf.toString();
	}


	public int getSessionId() {
		return sessionId;
	}

	public DataBlock getPayload() {
		return payload;
	}

	public int getVersion() {
		return version;
	}

	
	public int getClockOffset() {
		return clockOffset;
	}

	
	public SecurityRecords getRecordSet() {
		return recordSet;
	}

	
	public NodeTable getAddressTable() {
		return addressTable;
	}

	
	public AuthKeyRecord getKeyRecord() {
		return keyRecord;
	}
}
