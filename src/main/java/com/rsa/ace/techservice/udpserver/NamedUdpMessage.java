/*
 * Extends the base UDP message with a 64-byte fixed-width string and a 16-byte key or nonce block.
 * Outgoing instances are built from a config, a string and a nonce that becomes the message key.
 * Incoming ones are parsed from a datagram, and the string and nonce are read only when the status
 * is 0, 25 or 6.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;

public class NamedUdpMessage extends UdpMessage implements AuthPayload {
    private String shell;

    public NamedUdpMessage(AuthEnvelope packet, AuthRequest config) throws
        AuthException {
        super(packet, config);
        // A datagram of exactly 124 bytes, or a config whose active key was null, switches to the
        // config's secondary key, so setKey chooses the cipher for that case.
        if (packet.getLength() == 124 || !hasKey()) {
            setKey(config.getSecondaryKey());
        }
    }

    public NamedUdpMessage(AuthRequest config, String shell, byte[] nonce) throws
        AuthException {
        super(config);
        this.shell = shell;
        setKey(nonce);
    }

    public void writeTo(ByteBuffer out) throws AuthException {
        super.writeTo(out);
        try {
            putFixedString(shell, 64);
            // Without a key the 16-byte key slot is filled with zeros, so the layout keeps the
            // same size.
            if (!hasKey()) {
                padZeros(16);
            }
            else {
                out.put(getKey());
            }
        }
        catch (Exception e) {
            throw new AuthException(AuthSessionFactory.xorDecode(""), e);
        }
    }

    public void parse() throws AuthException {
        try {
            super.parse();
            int status = getStatus();
            if (status == 0 || status == 25 || status == 6) {
                shell = getFixedString(64);
                getBuffer().get(getNonce());
            }
        }
        catch (AuthException hai) {
            throw hai;
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer(0x800);
        buffer.append(AuthSessionFactory.xorDecode(""));
        buffer.append(super.toString());
        buffer.append(AuthSessionFactory.xorDecode(""));
        buffer.append(shell);
        buffer.append(AuthSessionFactory.xorDecode(""));

        buffer.append(AuthSessionFactory.xorDecode(""));
        return buffer.toString();
    }

    public String getShell() {
        return shell;
    }
}
