/*
 * Builds and parses the agent session packet, the request that carries an agent's name, state, key
 * material, time, IPv4 address and a 16-byte secret. The outgoing constructor prepares the
 * fixed-size fields. When the config has no cached data, it also derives key blocks from the net
 * secret, PIN, local address and current time. getPacket lazily calls encodeMessage, which writes
 * the header and then the fields in a fixed order. decodeMessage reads the same layout back from a
 * reply and chooses the follow-up payload handler, either ChallengeResponse or PlainAgent, which
 * getHandler then exposes.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.ace.techservice.util.HexUtil;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.ciphers.DigestKeyGenerator;
import com.rsa.authagent.authapi.ciphers.KeyBlock;
import com.rsa.authagent.authapi.config.AgentSessionCache;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Calendar;

public class AgentSession extends BaseSession implements AuthRequest {

	private AuthPayload response;

	/**
	 * Fixed 64-byte wire field: longer names are cut to 64 bytes, and shorter ones leave the
	 * remaining bytes zero.
	 */
	private byte[] agentName = new byte[64];
	/**
	 * Stays 0 when the config has cached data and is set to 1 otherwise; decodeMessage overwrites
	 * it with the server's value.
	 */
	private int state = 0;
	private StatusRegisters serverKeyInfo;
	private int serverTime;
	private int serverFlags;
	private byte[] ipBytes = new byte[4];
	/**
	 * Holds the first 16 bytes of netSecret followed by pin, zero-padded when shorter.
	 */
	private byte[] sharedSecret = new byte[16];
	private DataBlock payloadBlock;

	/**
	 * Five empty slots until key generation replaces the array; getKeyBytes turns an empty slot
	 * into 16 zero bytes.
	 */
	private KeyBlock[] keys = new KeyBlock[5];

	public AgentSession(AuthEnvelope replyEnvelope) throws AuthException {
		super(replyEnvelope);
	}

	public AgentSession(String agentName, String netSecret, String pin,
			AgentSessionCache cache) throws AuthException {
		this(PacketCode.AGENT_SESSION, agentName, netSecret, pin, cache);
	}

	protected AgentSession(PacketCode pcode, String agentName,
			String netSecret, String pin, AgentSessionCache cache)
			throws AuthException {

		super(pcode, (byte) 0, cache);
		payloadBlock = new DataBlock();
		InetAddress addr = getConfig().getLocalAddress();

		
		// Key derivation and the extra offset apply only when the config has no cached data.
		if (!getConfig().hasCachedData()) {
			state = 1;
			// Moves the offset past 84 bytes: 64 for the name, 4 for the state and 16 for key slot
			// 0.
			setOffset(getOffset()
					+ 64 + 4 + 16);

			
			try {
				keys = new DigestKeyGenerator().generate(netSecret,
						pin, addr, getConfig().getCurrentTime());
				setType((byte) 2);
				// Slot 4 becomes the active key; if generate returned fewer than five blocks,
				// getKeyBytes throws and the catch below turns that into an AuthException.
				setActiveKey(getKeyBytes(4));
			} catch (Exception e) {
				// Any key-generation failure surfaces as an AuthException, and the caught
				// exception is not attached as its cause.
				throw new AuthException(AuthSessionFactory.xorDecode(""));
			}
		}
		// trim the name
		System.arraycopy(agentName.getBytes(), 0, this.agentName, 0,
				64 > agentName.getBytes().length ? agentName
						.getBytes().length : 64);
		// Copies the first 4 bytes of the local address into the IP field.
		System.arraycopy(addr.getAddress(), 0, ipBytes, 0, ipBytes.length);

		// Concatenates secret then PIN with the platform charset; for example, a 10-byte secret
		// plus a 9-byte PIN gives 19 bytes, of which only the first 16 are kept.
		String secret = new StringBuffer().append(netSecret).append(pin).toString();
			System.arraycopy(secret.getBytes(), 0, sharedSecret, 0,
					16 > secret.getBytes().length
							? secret.getBytes().length
							: 16);
		
	}
	
	/**
	 * Wire order after the header: name (64), state (4), key slot 0 (16), seconds (4),
	 * microseconds (4), IP (4), a 4-byte gap, secret (16), append-count byte, a 7-byte gap, then
	 * the 320-byte data block. The superclass encoding runs last, over the filled buffer.
	 */
	protected void encodeMessage() throws AuthException {
		ByteBuffer buf = getBuffer();
		buf.position(0);

		
		MessageHeader head = getHeader();

		
		head.writeTo(buf);
		
		
		try {
			buf.put(agentName, 0, 64);
			buf.putInt(state);
			buf.put(getKeyBytes(0));
			Calendar cal = Calendar.getInstance();
			// Seconds since the epoch, cast to int.
			buf.putInt((int) (cal.getTimeInMillis() / 1000));
			// The millisecond part of the same Calendar, scaled to microseconds; for example, 250
			// ms is written as 250000.
			buf.putInt(cal.get(Calendar.MILLISECOND) * 1000);
			buf.put(ipBytes, 0, 4); 
			skip(4);
			buf.put(sharedSecret, 0, 16);
			buf.put((byte) payloadBlock.getAppendCount());
			skip(7);
			payloadBlock.writeTo(buf);
		} catch (Exception e) {
			throw new AuthException(AuthSessionFactory.xorDecode(""), e);
		}
		
		super.encodeMessage();
	}

	/**
	 * Encodes only when the superclass has no packet yet, so the first call builds it and later
	 * calls return what the superclass holds.
	 */
	public AuthEnvelope getPacket() throws AuthException {
		AuthEnvelope h = super.getPacket();
		if (h == null) {
			encodeMessage();
			h = super.getPacket();
		}
		return h;
	}

	/**
	 * Mirrors the encode layout, but reads server key info, server time and flags where encode
	 * wrote key bytes and timestamps. The append-count byte is skipped, so the decoded block's
	 * count stays 0.
	 */
	public int decodeMessage() throws AuthException {
		super.decodeMessage();
		ByteBuffer buf = getBuffer();
		try {
			buf.get(agentName);
			state = buf.getInt();
			serverKeyInfo = new StatusRegisters(buf);
			serverTime = buf.getInt();
			serverFlags = buf.getInt();
			buf.get(ipBytes);
			skip(4);
			buf.get(sharedSecret);
			skip(1 + 7);
			payloadBlock = new DataBlock(buf);

			setExtension(buf);
			// The handler type depends only on how the decoded secret field starts.
			if (hasSpecialPrefix())
				response = new ChallengeResponse(this, AuthSessionFactory.xorDecode(""), new byte[16], payloadBlock);
			else
				response = new PlainAgent(this);
			return 1;
		} catch (AuthException authex) {
			throw authex;
		} catch (Exception e) {
			throw new AuthException(AuthSessionFactory.xorDecode(""), e);
		}
	}
	
	/**
	 * Rejects indexes outside the keys array; a null slot yields a fresh 16-byte zero array
	 * instead of null.
	 */
	public byte[] getKeyBytes(int index) {
		if (index < 0 || index >= keys.length)
			throw new IllegalArgumentException(
					AuthSessionFactory.xorDecode(""));
		byte[] bytes = new byte[16];
		if (keys[index] != null)
			bytes = keys[index].getData();
		return bytes;
	}

	/**
	 * Replaces the array reference; encodeMessage writes its first 4 bytes, so it needs at least
	 * 4.
	 */
	protected void setIpBytes(byte[] ipBytes) {
		this.ipBytes = ipBytes;
	}

	/**
	 * Decodes the 16-byte secret with the platform charset, trailing zero bytes included, before
	 * the prefix test.
	 */
	private boolean hasSpecialPrefix() {
		return new String(sharedSecret)
				.startsWith(AuthSessionFactory.xorDecode(""));
	}

	public AuthPayload getHandler() {
		return response;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(2048);
		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(super.toString());
		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(new String(agentName));
		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(state);
		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(serverKeyInfo);
		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(serverTime);
		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(serverFlags);
		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(HexUtil.toHex(ipBytes));
		buf.append(AuthSessionFactory.xorDecode(""));
		// The secret is masked rather than printed.
		buf.append("********");
		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(payloadBlock);
		buf.append(AuthSessionFactory.xorDecode(""));
		if (response != null)
			buf.append(response.toString());
		else
			buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(AuthSessionFactory.xorDecode(""));
		return buf.toString();
	}

	public int getState() {
		return state;
	}

	/**
	 * Slot 1 is what incoming packets switch to when their envelope length is 124.
	 */
	public byte[] getSecondaryKey() {
		return getKeyBytes(1);
	}

	public DataBlock getPayloadBlock() {
		return payloadBlock;
	}
}
