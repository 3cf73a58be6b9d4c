/*
 * The 8-byte packet header: protocol, flags, a 2-byte sequence, type, version, status and
 * reserved, read and written in that order. It can be parsed from a ByteBuffer, built from values
 * for an outbound packet, or copied from another header with a new protocol byte. AuthPacketBase
 * writes it at index 0 on construction and again before encoding, and decodes it from received
 * bytes.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;

public class MessageHeader {
    public static final int HEADER_SIZE = 8;
    private byte protocol;
    private byte flags;
    private byte type;
    private byte status;
    private byte reserved;
    /**
     * Built headers keep 5; parsed headers take the version from the wire.
     */
    private byte version = 5;
    private short sequence;

    public MessageHeader(MessageHeader hdr, byte type) {
        // Copies flags, sequence, type and reserved from the source. Status stays 0 and version
        // stays 5, whatever the source holds.
        this.protocol = type;
        this.flags = hdr.getFlags();
        this.sequence = hdr.getSequence();
        this.type = hdr.getType();
        this.reserved = hdr.getReserved();
    }

    public MessageHeader(ByteBuffer buf) throws AuthException {
        try {
            // Needs 8 bytes remaining; with fewer, a get throws and is reported as AuthException
            // with no cause. The sequence uses the buffer's byte order, which is big-endian by
            // default.
            this.protocol = buf.get();
            this.flags = buf.get();
            this.sequence = buf.getShort();
            this.type = buf.get();
            this.version = buf.get();
            this.status = buf.get();
            this.reserved = buf.get();
        } catch (Exception e) {
            throw new AuthException(AuthSessionFactory.xorDecode(""));
        }
    }

    public MessageHeader(byte type, byte flags, short sequence, byte protocol, byte status, byte reserved) {
        // The first argument becomes protocol and the fourth becomes type; this is how
        // AuthPacketBase's calls land. For example, AuthMessage's 103 ends up as protocol and its
        // 5 as flags.
        this.protocol = type;
        this.flags = flags;
        this.sequence = sequence;
        this.type = protocol;
        this.status = status;
        this.reserved = reserved;
    }

    public byte getProtocol() {
        return this.protocol;
    }

    public short getSequence() {
        return this.sequence;
    }

    public byte getReserved() {
        return this.reserved;
    }

    public byte getType() {
        return this.type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getFlags() {
        return this.flags;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public void writeTo(ByteBuffer buf) throws AuthException {
        try {
            // Writes 8 bytes from the current position; a full or too-short buffer fails with
            // AuthException.
            buf.put(this.protocol);
            buf.put(this.flags);
            buf.putShort(this.sequence);
            buf.put(this.type);
            buf.put(this.version);
            buf.put(this.status);
            buf.put(this.reserved);
        } catch (Exception e) {
            throw new AuthException(AuthSessionFactory.xorDecode(""), e);
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(2048);
        buf.append(AuthSessionFactory.xorDecode(""));
        buf.append(this.protocol);
        buf.append(AuthSessionFactory.xorDecode(""));
        buf.append(this.flags);
        buf.append(AuthSessionFactory.xorDecode(""));
        buf.append(this.sequence);
        buf.append(AuthSessionFactory.xorDecode(""));
        // Types 0 to 3 get a fixed label; any other type is shown by number.
        switch(this.type) {
            case 0:
                buf.append(AuthSessionFactory.xorDecode(""));
                break;
            case 1:
                buf.append(AuthSessionFactory.xorDecode(""));
                break;
            case 2:
                buf.append(AuthSessionFactory.xorDecode(""));
                break;
            case 3:
                buf.append(AuthSessionFactory.xorDecode(""));
                break;
            default:
                buf.append(AuthSessionFactory.xorDecode("") + this.type);
        }

        buf.append(AuthSessionFactory.xorDecode(""));
        buf.append(this.version);
        buf.append(AuthSessionFactory.xorDecode(""));
        buf.append(this.status);
        buf.append(AuthSessionFactory.xorDecode(""));
        buf.append(this.reserved);
        buf.append(AuthSessionFactory.xorDecode(""));
        return buf.toString();
    }
}
