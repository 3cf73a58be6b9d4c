/*
 * Creates or parses a secure request. The constructor needs an existing key and fills an 8-byte
 * prefix and a 16-byte nonce from RandomSource. It also copies up to 64 bytes of node name and up
 * to 4 bytes of the local address. encodeMessage writes header, prefix, label, address and nonce,
 * 8+64+4+16 = 92 bytes after the header, and getPacket runs it lazily. decodeMessage reads the
 * same fields in the same order and hands the remainder of the buffer to setExtension.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.ace.techservice.util.HexUtil;
import com.rsa.ace.techservice.util.RandomSource;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.config.AgentSessionCache;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

public class SecureRequest extends BaseSession implements AuthRequest {
    
    private AuthPayload payload; //handler
    private byte[] label = new byte[64];
    private byte[] addressBytes = new byte[4];
    private byte[] prefix = new byte[8];

	private byte[] nonce = new byte[16];

    
    public SecureRequest(AuthEnvelope env) throws AuthException {
        super(env);
    }

    public SecureRequest(String nodename, AgentSessionCache cache) throws AuthException {
        super(BaseSession.PacketCode.SECURE_REQUEST, BaseSession.DEFAULT_TYPE, cache);
        // Precondition: without a key, construction fails before any random bytes are drawn.
        if (!hasKey()) {
        	throw new AuthException(AuthSessionFactory.xorDecode(""));
        }
        this.prefix = new byte[8];
        this.nonce = new byte[16];
        try { 
        	RandomSource.getInstance().fillRandom(prefix);
        	RandomSource.getInstance().fillRandom(nonce);
        } catch (NoSuchAlgorithmException nsax) {
        	throw new AuthException(AuthSessionFactory.xorDecode("")+nsax);
        }
        InetAddress myIp = getConfig().getLocalAddress();
        System.arraycopy(nodename.getBytes(), 0, label, 0, 64 > nodename.getBytes().length ? nodename.getBytes().length : 64);
        // At most 4 address bytes are kept. An IPv4 address fills all four; an IPv6 address
        // contributes only its first 4.
        System.arraycopy(myIp.getAddress(), 0, addressBytes, 0, myIp.getAddress().length > addressBytes.length ? addressBytes.length : myIp.getAddress().length );
    }
    
    protected void encodeMessage() throws AuthException {
        ByteBuffer buf = getBuffer();
        // Rewinds so that repeated encoding overwrites the earlier bytes.
        buf.position(0);
        getHeader().writeTo(buf);
        try {
        	buf.put(prefix);
            buf.put(label, 0, 64);
            buf.put(addressBytes, 0, 4);
            buf.put(nonce);
        } catch (Exception e) {
            throw new AuthException(AuthSessionFactory.xorDecode(""), e);
        }
        // The superclass encode runs only after the body fields are in place.
        super.encodeMessage();
    }

	public AuthEnvelope getPacket() throws AuthException {
		AuthEnvelope result = super.getPacket();
		// Encodes on first use, then reuses the packet the superclass holds.
		if (result == null) {
			encodeMessage();
			result = super.getPacket();
		} 
		return result;
	}
	public int decodeMessage() throws AuthException {
		super.decodeMessage();
        ByteBuffer buf = getBuffer();
        try { 
            buf.get(prefix);
            buf.get(label);
            buf.get(addressBytes);
            buf.get(nonce);
			// Whatever follows the nonce is passed to setExtension.
			setExtension(buf);
            return 1;
		} catch (AuthException ae) {
        	throw ae;
        }
		catch (Exception e) {
        	throw new AuthException(AuthSessionFactory.xorDecode(""), e);
        }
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
                .append(new String(label)).append(AuthSessionFactory.xorDecode("")).append(HexUtil.formatIp(addressBytes));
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


}
