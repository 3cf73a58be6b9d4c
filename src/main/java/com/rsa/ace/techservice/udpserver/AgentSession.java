package com.rsa.ace.techservice.udpserver;

import com.rsa.ace.techservice.util.HexUtil;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.ciphers.KeyDerivation;
import com.rsa.authagent.authapi.ciphers.SecretKeyPart;
import com.rsa.authagent.authapi.config.AgentSessionCache;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Calendar;

public class AgentSession extends BaseSession implements AuthRequest {

	private AuthPayload response;

	private byte[] agentName = new byte[64];
	private int state = 0;
	private StatusRegisters serverKeyInfo;
	private int serverTime;
	private int serverFlags;
	private byte[] ipBytes = new byte[4];
	private byte[] sharedSecret = new byte[16];
	private DataBlock payloadBlock;

	private SecretKeyPart[] keys = new SecretKeyPart[5];

	public AgentSession(AuthEnvelope replyEnvelope) throws AuthException {
		super(replyEnvelope);
	}

	public AgentSession(String agentName, String netSecret, String pin,
			AgentSessionCache cache) throws AuthException {
		this(PacketCode.ALPHA, agentName, netSecret, pin, cache);
	}

	protected AgentSession(PacketCode pcode, String agentName,
			String netSecret, String pin, AgentSessionCache cache)
			throws AuthException {

		super(pcode, (byte) 0, cache);
		payloadBlock = new DataBlock();
		InetAddress addr = getCache().getLocalAddress();

		
		if (!getCache().hasCachedData()) {
			state = 1;
			setPacketLength(getBodyLength()
					+ 64 + 4 + 16);

			
			try {
				keys = new KeyDerivation().derive(netSecret,
						pin, addr, getCache().getCurrentTime());
				setType((byte) 2);
				setNonce(getKeyBytes(4));
			} catch (Exception e) {
				throw new AuthException(AuthSessionFactory.A_B_C_D(""));
			}
		}
		// trim the name
		System.arraycopy(agentName.getBytes(), 0, this.agentName, 0,
				64 > agentName.length() ? agentName
						.length() : 64);
		System.arraycopy(addr.getAddress(), 0, ipBytes, 0, addr.getAddress().length);

		String secret = new StringBuffer().append(netSecret).append(pin).toString();
			System.arraycopy(secret.getBytes(), 0, sharedSecret, 0,
					16 > secret.length()
							? secret.length()
							: 16);
		
	}
	
	protected void buildRequest() throws AuthException {
		ByteBuffer buf = getBuffer();
		buf.position(0);

		
		Header head = getHeader();

		
		head.writeTo(buf);
		
		
		try {
			buf.put(agentName, 0, 64);
			buf.putInt(state);
			buf.put(getKeyBytes(0));
			Calendar cal = Calendar.getInstance();
			buf.putInt(cal.get(Calendar.SECOND));
			buf.putInt(cal.get(Calendar.MILLISECOND) * 1000);
			buf.put(ipBytes, 0, 4); 
			skip(4);
			buf.put(sharedSecret, 0, 16);
			buf.put((byte) payloadBlock.getAppendCount());
			skip(7);
			payloadBlock.writeTo(buf);
		} catch (Exception e) {
			throw new AuthException(AuthSessionFactory.A_B_C_D(""), e);
		}
		
		super.buildRequest();
	}

	public AuthEnvelope getRequestHeader() throws AuthException {
		AuthEnvelope h = super.getRequestHeader();
		if (h == null) {
			buildRequest();
			h = super.getRequestHeader();
		}
		return h;
	}

	public int parseReply() throws AuthException {
		super.parseReply();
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
			payloadBlock = new DataBlock(buf);

			readFrom(buf);
			if (hasSpecialPrefix())
				response = new ChallengeResponse(this, AuthSessionFactory.A_B_C_D(""), new byte[16], payloadBlock);
			else
				response = new PlainAgent(this);
			return 1;
		} catch (AuthException authex) {
			throw authex;
		} catch (Exception e) {
			throw new AuthException(AuthSessionFactory.A_B_C_D(""), e);
		}
	}
	
	public byte[] getKeyBytes(int index) {
		if (index < 0 || index >= keys.length)
			throw new IllegalArgumentException(
					AuthSessionFactory.A_B_C_D(""));
		byte[] bytes = new byte[16];
		if (keys[index] != null)
			bytes = keys[index].getBytes();
		return bytes;
	}

	protected void setIpBytes(byte[] ipBytes) {
		this.ipBytes = ipBytes;
	}

	private boolean hasSpecialPrefix() {
		return new String(sharedSecret)
				.startsWith(AuthSessionFactory.A_B_C_D(""));
	}

	public AuthPayload getResponse() {
		return response;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(2048);
		buf.append(AuthSessionFactory.A_B_C_D(""));
		buf.append(super.toString());
		buf.append(AuthSessionFactory.A_B_C_D(""));
		buf.append(new String(agentName));
		buf.append(AuthSessionFactory.A_B_C_D(""));
		buf.append(state);
		buf.append(AuthSessionFactory.A_B_C_D(""));
		buf.append(serverKeyInfo.toString());
		buf.append(AuthSessionFactory.A_B_C_D(""));
		buf.append(serverTime);
		buf.append(AuthSessionFactory.A_B_C_D(""));
		buf.append(serverFlags);
		buf.append(AuthSessionFactory.A_B_C_D(""));
		buf.append(HexUtil.toHex(ipBytes));
		buf.append(AuthSessionFactory.A_B_C_D(""));
		buf.append(new String(sharedSecret));
		buf.append(AuthSessionFactory.A_B_C_D(""));
		buf.append(payloadBlock.toString());
		buf.append(AuthSessionFactory.A_B_C_D(""));
		if (response != null)
			buf.append(response.toString());
		else
			buf.append(AuthSessionFactory.A_B_C_D(""));
		buf.append(AuthSessionFactory.A_B_C_D(""));
		return buf.toString();
	}

	public int getState() {
		return state;
	}

	public byte[] getSecondaryKey() {
		return getKeyBytes(1);
	}

	public DataBlock getPayloadBlock() {
		return payloadBlock;
	}
}
