/*
 * A handler payload that adds a 4-byte timestamp and one reserved byte after the UdpMessage
 * fields. writeTo and receive let the superclass handle its part first, then write or read these
 * two fields in the same order. The message constructor records the header flags and the current
 * time in seconds. The envelope constructor leaves the timestamp at 0 until receive fills it.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;

public class DefaultHandler extends UdpMessage implements AuthPayload {

    private int timestamp;
    private byte flags;
    private byte reserved = 0;

    public DefaultHandler(AuthMessage from) throws AuthException {
        super(from);
        this.flags = from.getHeader().getFlags();
        // Whole seconds since the epoch, truncated to an int. For example, 1700000000123 ms gives
        // 1700000000.
        this.timestamp = (int) (System.currentTimeMillis()/1000);
    }

    public DefaultHandler(AuthEnvelope env, AuthRequest req) throws AuthException {
        super(env, req);
    }

    public void writeTo(ByteBuffer buf) throws AuthException {
        // The superclass fields go first, so the timestamp lands right after them.
        super.writeTo(buf);
        // An overflow of the destination buffer is wrapped in AuthException.
        try {
            buf.putInt(timestamp);
            buf.put(reserved);
        } catch (Exception e) {
            throw new AuthException(AuthSessionFactory.xorDecode(""), e);
        }
    }

    public ByteBuffer receive() throws AuthException {
        // super.receive leaves the position just past its own fields, which is where the timestamp
        // starts.
        ByteBuffer buf = super.receive();
        try {
            timestamp = buf.getInt();
            reserved = buf.get();
        } catch (Exception e) {
            throw new AuthException(AuthSessionFactory.xorDecode(""), e);
        }
        return buf;
    }
    
    public byte getCode() {
        // This handler always reports code 0x67 and status 0.
        return 0x67;
    }
    
    public int getStatus() {
        return 0;
    }

    public int getTimestamp() {
        return timestamp;
    }
    /** Implementation of Object.toString()
     * Returns contents of translated data.
     */
    public String toString() {
        StringBuffer val = new StringBuffer(2048);
        val.append(AuthSessionFactory.xorDecode("")).append(super.toString())
            .append(AuthSessionFactory.xorDecode("")).append(timestamp)
            .append(AuthSessionFactory.xorDecode("")).append(reserved).append(AuthSessionFactory.xorDecode(""));    
        return val.toString();
    }  
}
