/*
 * Reads a four-byte version record from the buffer's current position as major, minor, patch and
 * build. Each is kept as a signed byte, so values above 127 come out negative. toString reports
 * the first three; the build byte is still consumed, which moves the buffer past the whole record.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;

public class VersionInfo {
    private byte major;
    private byte minor;
    private byte patch;
    private byte build;

    public VersionInfo(ByteBuffer in) {
        major = in.get();
        minor = in.get();
        patch = in.get();
        build = in.get();
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer(0x800);
        buffer.append(AuthSessionFactory.xorDecode(""));
        buffer.append(AuthSessionFactory.xorDecode(""));
        buffer.append(major);
        buffer.append(AuthSessionFactory.xorDecode(""));
        buffer.append(minor);
        buffer.append(AuthSessionFactory.xorDecode(""));
        buffer.append(patch);
        buffer.append(AuthSessionFactory.xorDecode(""));
        return buffer.toString();
    }

}
