/*
 * Decodes a 20-byte session record from the buffer's current position: a 16-byte salt, three
 * version bytes and a one-byte flag, read in that order. The values are only read and reported.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.ace.techservice.util.HexUtil;
import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;

public class SessionInfo {
    private byte[] salt = new byte[16];
    private int major;
    private int minor;
    private int patch;
    private boolean enabled;

    public SessionInfo(ByteBuffer in) {
        in.get(salt);
        // get returns a signed byte, so values above 127 are stored as negatives; for example,
        // 0xFF becomes -1.
        major = in.get();
        minor = in.get();
        patch = in.get();
        // Any nonzero byte counts as enabled.
        enabled = (in.get() != 0);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer(0x800);
        buffer.append(AuthSessionFactory.xorDecode(""));
        buffer.append(AuthSessionFactory.xorDecode(""));
        buffer.append(HexUtil.toHex(salt));
        buffer.append(AuthSessionFactory.xorDecode(""));
        buffer.append(major);
        buffer.append(AuthSessionFactory.xorDecode(""));
        buffer.append(minor);
        buffer.append(AuthSessionFactory.xorDecode(""));
        buffer.append(patch);
        buffer.append(AuthSessionFactory.xorDecode(""));
        buffer.append(enabled);
        buffer.append(AuthSessionFactory.xorDecode(""));
        return buffer.toString();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getMinor() {
        return minor;
    }

    public int getMajor() {
        return major;
    }

    /**
     * Returns the internal array itself, so a caller's changes show up in this object.
     */
    public byte[] getSalt() {
        return salt;
    }

    public int getPatch() {
        return patch;
    }

}
