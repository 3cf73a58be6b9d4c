/*
 * Creates or parses a keyed request packet. For sending, the constructor sets up the label,
 * session id, key blocks and key descriptor. encodeMessage then writes header, label, session id,
 * first key block, time, address and a trailing byte, and getPacket runs it lazily. For receiving,
 * decodeMessage reads the same layout, skipping the key and time fields, and picks the payload
 * handler type from hasActiveKey.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.ciphers.KeyBlock;
import com.rsa.authagent.authapi.ciphers.StreamKeyGenerator;
import com.rsa.authagent.authapi.config.AgentSessionCache;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Calendar;

public class KeyedRequest extends RequestBase implements AuthRequest {
   
    private AuthPayload payload; //handler
    private byte[] label = new byte[64];
    private byte[] trailer = new byte[8];
    private KeyBlock[] keyBlocks;
    private KeyDescriptor keyDescriptor;
    private byte flags;
	/**
	 * Explicit address bytes set by subclasses. When null, encodeMessage falls back to the
	 * configured local address.
	 */
	private byte[] ipBytes ;
    
    public KeyedRequest(AuthEnvelope env) throws AuthException {
        super(env);
    }

    public KeyedRequest(String nodename, String idName, String password, AgentSessionCache cache) throws AuthException {
        this(RequestBase.RequestKind.KEYED_REQUEST, nodename, idName, password, cache);
    }

    protected KeyedRequest(RequestBase.RequestKind kind, String nodename, String idName, String password, AgentSessionCache cache) throws AuthException {
        super(kind, (byte) 0, cache);
        // With a key, the session id is 0 and the offset grows by 64 + 4 = 68. For example, an
        // offset of 20 becomes 88. Without a key, the session id is 1.
        if (hasKey()) {
            this.sessionId = 0;
            setOffset(getOffset() + 64 + 4);
        } else {
            this.sessionId = 1;
        }                  
        // Copies at most 64 bytes of the name in the platform charset. A 10-byte name fills
        // label[0..9] and leaves the rest zero; a longer name is cut at 64 bytes.
        System.arraycopy(nodename.getBytes(), 0, label, 0, 64 > nodename.getBytes().length ? nodename.getBytes().length : 64);

        try { 
            StreamKeyGenerator g = new StreamKeyGenerator();
            keyBlocks = g.generate(idName, password, cache.getLocalAddress(), cache.getCurrentTime());
            // KeyDescriptor keeps only the first 16 password bytes.
            keyDescriptor = new KeyDescriptor(0, password.getBytes(), (byte)idName.length(), (byte)0);
        } catch (Exception e) {
            throw new AuthException(AuthSessionFactory.xorDecode(""), e);
        }
    }

    public int decodeMessage() throws AuthException {
        super.decodeMessage();
        ByteBuffer buf = getBuffer();
        try {
            buf.get(label);
            // The session id from the packet replaces whatever the constructor set.
            this.sessionId = buf.getInt();
            keyBlocks = new KeyBlock[] {new KeyBlock()};
            // The single key block is given the packet's backing array and the current position.
            // The skips below move past the 16 key bytes and then the 12 bytes of time and address
            // fields.
            keyBlocks[0].setDataRange(buf.array(), buf.position(), 0);
            skip(16);
            skip(4 + 4 + 4); // time and address
            // The flags byte sits 28 bytes after the session id.
            flags = buf.get();
            if (useNamedFormat()) { 
                payload = new NamedUdpMessage(this, AuthSessionFactory.xorDecode(""), null);
            } else {
                payload = new PlainAgent(this);
            }
        } catch (Exception e) {
            throw new AuthException(AuthSessionFactory.xorDecode(""), e);
        }
        // Returns 1 on success; every failure throws instead.
        return 1;
    }
   
    private boolean useNamedFormat() {
        // the named format takes its key from the request
        return hasActiveKey();
    }

	public AuthPayload getHandler() {
		return payload;
	}
    
    /** Implementation of Object.toString()
     * Returns contents of translated data.
     */
    public String toString() {
        StringBuffer val = new StringBuffer(2048);
        val.append(AuthSessionFactory.xorDecode("")).append(super.toString())
                .append(AuthSessionFactory.xorDecode(""))
                .append(new String(label)).append(AuthSessionFactory.xorDecode("")).append(sessionId);
        	// keyBlocks is null for an envelope-built request until decodeMessage runs.
        	val.append(AuthSessionFactory.xorDecode("")).append(keyBlocks == null ? null : keyBlocks[0]);
        	val.append(AuthSessionFactory.xorDecode("")).append(keyDescriptor);
        	val.append(AuthSessionFactory.xorDecode("")).append(flags);
		if (payload != null) {
			val.append(AuthSessionFactory.xorDecode(""))
					.append(payload.toString());
		}
		else {
			val.append(AuthSessionFactory.xorDecode("")).append(AuthSessionFactory.xorDecode(""));
		}
        val.append(AuthSessionFactory.xorDecode(""));
        return val.toString();     
    }

    protected void encodeMessage() throws AuthException {
        ByteBuffer buf = getBuffer();
        // Rewinds to 0, so encoding again overwrites the earlier bytes rather than appending.
        buf.position(0);
        getHeader().writeTo(buf);
        try {
            buf.put(label);
            buf.putInt(sessionId);
            // Only key block 0 is written.
            buf.put(keyBlocks[0].getData());
            
            Calendar now = Calendar.getInstance();
            // Seconds since the epoch, followed by the millisecond part of the current second
            // scaled to microseconds. For example, a remainder of 234 ms is written as 234000.
            buf.putInt((int) (now.getTimeInMillis() / 1000));
            buf.putInt(now.get(Calendar.MILLISECOND) * 1000);
            InetAddress myIp = getConfig().getLocalAddress();
        		// Only the first 4 bytes are written, so ipBytes needs at least 4 bytes. For a
        		// 16-byte IPv6 address, only the first 4 are sent.
        		if (ipBytes != null) { // an explicitly set address takes precedence
            		buf.put(ipBytes, 0, 4);
            }
        	else { buf.put(myIp.getAddress(), 0, 4);
        		}
            // The trailing byte is the literal value 1.
            buf.put((byte)1);
            buf.position(buf.limit()); //leave the rest 0x00 filled.
        } catch (Exception e) {
            throw new AuthException(AuthSessionFactory.xorDecode(""), e);
        }
        // The body must be written first, because the superclass encode runs after it.
        super.encodeMessage();
    }

	public AuthEnvelope getPacket() throws AuthException {
		AuthEnvelope result = super.getPacket();
		// Encodes on first use. Later calls reuse the packet that the superclass already holds.
		if (result == null) {
			encodeMessage();
			result = super.getPacket();
		} 
		return result;
	}
    public KeyBlock getKeyBlock (int val) {
        // Indexes outside the array are rejected with IllegalArgumentException instead of
        // ArrayIndexOutOfBoundsException.
        if (val < 0 || val >= keyBlocks.length) {
            throw new IllegalArgumentException(AuthSessionFactory.xorDecode(""));
        }
        return keyBlocks[val];
    }
    
    /**
     * Needs at least two key blocks. After decodeMessage only one exists, so this call throws
     * IllegalArgumentException.
     */
    public byte[] getSecondaryKey() {
        return (getKeyBlock(1).getData());
    }

	/**
	 * Stores the caller's array reference without copying it.
	 */
	protected void setIpBytes(byte[] is) {
			this.ipBytes = is;
	}
	

}
