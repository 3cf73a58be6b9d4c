/*
 * Base for fixed-layout UDP messages in both directions, working on one shared ByteBuffer whose
 * position every helper advances. To send, build writes the header and status, pads to the
 * 124-byte body, appends the checksum block and a CRC, may encrypt, and wraps the result for
 * getPacket. On receipt, the constructor copies the datagram in, and parse picks or drops a
 * cipher, decrypts, and reads the status int before subclasses read their own fields. setKey
 * chooses the cipher from the key.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.ace.techservice.cipher.CipherFactory;
import com.rsa.ace.techservice.cipher.CipherEngine;
import com.rsa.ace.techservice.cipher.CipherException;
import com.rsa.authagent.authapi.AuthSessionFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class UdpMessage implements AuthPayload {
    private ByteBuffer buffer;
    private AuthEnvelope packet;
    private InetAddress address;
    private int port;
    private MessageHeader header;
    private int status;
    private static final int BODY_SIZE = 124;
    private PacketChecksum checksum;
    private CipherEngine cipher;
    private byte[] key;
    /**
     * Set to 8 for a datagram with a clear header and 0 for a 124-byte datagram; build and parse
     * pass it to the cipher, and parse uses it to decide where the header is read.
     */
    private int headerLength;
    private byte[] nonce = new byte[16];
    private AuthRequest config;


    /**
     * Starts an outgoing message with status 1; a null MAC from the config yields a checksum that
     * is neither written nor computed.
     */
    public UdpMessage(AuthRequest config) throws AuthException {
        this.config = config;
        buffer = ByteBuffer.allocate(508);
        address = config.getPacket().getAddress();
        port = config.getPacket().getPort();
        header = config.getHeader();
        byte[] csum = config.getMac();
        checksum = new PacketChecksum(csum);
        cipher = config.getCipher();
        headerLength = 8;
        status = 1;
    }

    public UdpMessage(AuthEnvelope packet, AuthRequest config) throws
        AuthException {
        // Chains to the outgoing constructor for config state, then takes address, port and buffer
        // from the received datagram; a datagram over 508 bytes does not fit and put throws.
        this(config);
        this.config = config;
        this.packet = packet;
        address = this.packet.getAddress();
        port = this.packet.getPort();
        buffer = ByteBuffer.allocate(508);
        // A datagram of exactly 124 bytes is treated as a body with no header, so headerLength
        // drops to 0.
        if (packet.getLength() == BODY_SIZE) {
            headerLength = 0;
            buffer = ByteBuffer.allocate(BODY_SIZE);
        }
        buffer.put(this.packet.getData(), 0, this.packet.getLength());
        buffer.position(0);
        key = config.getActiveKey();
    }

    public void writeTo(ByteBuffer out) throws AuthException {
        header.writeTo(out);
        try {
            out.putInt(getStatus());
        }
        catch (Exception e) {
            throw new AuthException(AuthSessionFactory.xorDecode(""), e);
        }
    }

    /**
     * For example, "abc" with bufLength 64 writes 3 bytes and 61 zeros, and a 70-byte value is cut
     * to its first 64 bytes; the bytes use the platform default charset.
     */
    protected void putFixedString(String value, int bufLength) throws
        AuthException {
        try {
            byte[] localValue = value.getBytes();
            int len = localValue.length;
            int fillSize = bufLength - len;
            if (fillSize < 0) {
                len = bufLength;
            }
            buffer.put(localValue, 0, len);
            if (fillSize > 0) {
                padZeros(fillSize);
            }

        }
        catch (Exception e) {
            throw new AuthException(new StringBuffer(AuthSessionFactory.xorDecode("")).
                                    append(e.toString()).toString());
        }
    }

    protected String getFixedString(int bufLength) throws AuthException {
        try {
            byte[] value = new byte[bufLength];
            buffer.get(value);
            // trim strips the zero padding written by putFixedString as well as spaces at both
            // ends.
            return new String(value).trim();
        }
        catch (Exception e) {
            throw new AuthException(new StringBuffer(AuthSessionFactory.xorDecode("")).
                                    append(e.toString()).toString());
        }
    }

    /**
     * Builds only once: when a packet already exists, from parsing or an earlier build, nothing
     * changes, so later field changes are not sent.
     */
    public synchronized void build() throws AuthException {
        int pad;

        if (packet == null) {
            pad = getBodySize();
            writeTo(buffer);
            // Pads the body to 124 bytes; if writeTo already went past that, the count is negative
            // and nothing is added.
            padZeros(pad - buffer.position());

            // With a body that fits in 124 bytes, the checksum lands at offset 124 and the CRC
            // covers bytes 0 to 131, giving 136 bytes; verifyAt checks the same span.
            if (checksum.writeTo(buffer)) {
                buffer.putInt(checksum.computeCrc(buffer.array(), 0,
                                                  buffer.position()));
            }

            byte[] p;
            int size;
            if (cipher != null) {
                byte[] q = new byte[cipher.getOutputSize(buffer.position())];
                try {
                    size = cipher.encrypt(buffer.array(), buffer.position(),
                                          headerLength, q);
                    p = q;
                }
                catch (CipherException haw) {
                    throw new AuthException(AuthSessionFactory.xorDecode(""), haw);

                }
            }
            else {
                p = buffer.array();
                size = buffer.position();
            }
            packet = new AuthEnvelope(p, size, address, port);
        }
    }

    /**
     * After a normal return, subclasses read their fields from just past the status int; if
     * decryption fails, status is 1 and nothing more is read.
     */
    public synchronized void parse() throws AuthException {
        if (buffer != null) {
            if (headerLength >= 8) {
                header = new MessageHeader(buffer);
                try {
                    // Header type 0 marks a clear message. Other types get a cipher built from the
                    // bytes after the 8-byte header and the stored key, but only when the config
                    // has an active key.
                    if (header.getType() == 0) {
                        cipher = null;
                    }
                    else {
                        if (config.hasActiveKey()) {
                            cipher = CipherFactory.createAt(buffer.array(), 8, key);
                        }
                    }
                }
                catch (Exception e) {
                    throw new AuthException(AuthSessionFactory.xorDecode(""), e);
                }

            }
            if (cipher != null) {
                try {
                    // Decrypts into a copy the size of the buffer's capacity and wipes the
                    // cipher's key. It then refills the buffer with the n plaintext bytes and
                    // skips the 8 header bytes to reach the status.
                    byte[] q = new byte[buffer.capacity()];
                    int n = cipher.decrypt(buffer.array(), headerLength, q);
                    clearCipher();
                    buffer.clear();
                    buffer.put(q, 0, n);
                    buffer.position(8);
                }
                catch (Exception e) {
                    // A decryption error is reported only through status 1, not as an exception.
                    status = 1;
                    return;
                }
            }
            // For a 124-byte datagram the header lies inside the decrypted data, so it is read
            // from offset 0 afterwards.
            if (headerLength < 8) {
                buffer.position(0);
                header = new MessageHeader(buffer);
                buffer.position(8);
            }
            status = buffer.getInt();

        }
        else {
            throw new AuthException(AuthSessionFactory.xorDecode(""));
        }
    }

    /**
     * For a received 124-byte datagram the key always gets a kind-3 cipher. Otherwise a kind-2
     * cipher is made only when the config has no active key, and any existing cipher is kept.
     */
    public void setKey(byte[] key) throws AuthException {
        boolean keyOverride = !config.hasActiveKey();
        this.key = key;
        try {

            if (packet != null && packet.getLength() == BODY_SIZE) {
                cipher = CipherFactory.create((byte) 3, this.key);
            }
            else {
                if (keyOverride) {
                    cipher = CipherFactory.create((byte) 2, this.key);
                }
            }
        }
        catch (CipherException haw) {
            throw new AuthException(AuthSessionFactory.xorDecode(""), haw);
        }

    }

    public boolean hasKey() {
        return (key != null);
    }

    /**
     * Reads the status int at the current position and returns the buffer, positioned at the
     * fields that follow.
     */
    public ByteBuffer receive() throws AuthException {
        try {
            status = buffer.getInt();
        }
        catch (Exception e) {
            throw new AuthException(AuthSessionFactory.xorDecode(""), e);
        }
        return buffer;
    }

    public DatagramPacket getPacket() throws AuthException {
        if (packet == null) {
            build();
        }
        return packet.getPacket();
    }

    public int getBodySize() {
        return BODY_SIZE;
    }

    public byte getType() {
        return 5;
    }

    public byte getCode() {
        return 108;
    }

    public int getStatus() {
        return status;
    }

    protected void padZeros(int len) throws AuthException {
        try {
            for (int i = 0; i < len; i++) {
                buffer.put( (byte) 0);
            }
        }
        catch (Exception e) {
            throw new AuthException(new StringBuffer(AuthSessionFactory.xorDecode("")).
                                    append(e.toString()).toString());
        }
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer(0x800);
        buffer.append(AuthSessionFactory.xorDecode(""));
        buffer.append(header.toString());
        buffer.append(AuthSessionFactory.xorDecode(""));
        buffer.append(getStatus());
        buffer.append(AuthSessionFactory.xorDecode(""));
        buffer.append(getBodySize());
        buffer.append(AuthSessionFactory.xorDecode(""));
        if (checksum != null) {
            buffer.append(checksum.toString());
        }
        else {
            buffer.append(AuthSessionFactory.xorDecode(""));
        }
        buffer.append(AuthSessionFactory.xorDecode(""));
        return buffer.toString();
    }

    public byte[] getKey() {
        return key;
    }

    public MessageHeader getHeader() {
        return header;
    }

    public PacketChecksum getChecksum() {
        return checksum;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public AuthRequest getConfig() {
        return config;
    }

    protected boolean isValidAt(int pos) {
        return verifyAt(pos, getConfig().getMac());
    }

    /**
     * Reads the 12-byte block at pos, compares its 8 bytes with csum, then recomputes the CRC over
     * bytes 0 to pos+7; for example, pos 124 covers 132 bytes. A mismatch sets status 1, while a
     * null or wrong-length csum returns false without touching status.
     */
    protected boolean verifyAt(int pos, byte[] csum) {
        if (csum == null) {
            return false;
        }
        if (csum.length != 8) {
            return false;
        }
        int userPos = buffer.position();
        buffer.position(pos);
        PacketChecksum pkt = null;
        try {
            pkt = new PacketChecksum(buffer);
        }
        catch (AuthException hai) {
            buffer.position(userPos);
            status = 1;
            return false;
        }
        if (!Arrays.equals(csum, pkt.getData())) {
            status = 1;
            return false;
        }
        final int crc = pkt.computeCrc(buffer.array(), 0, pos + 8);
        if (pkt.getCrc() != crc) {
            status = 1;
            return false;

        }
        return true;

    }

    /**
     * Runs right after decryption so the cipher no longer holds the real key; it does nothing
     * without a cipher or key, and init failures are ignored.
     */
    private void clearCipher() {
        if (cipher != null && key != null) {
            try {
                // overwrite the key held by the cipher with zeros
                cipher.init(new byte[key.length]);
            }
            catch (CipherException haw) {
            }

        }
    }
}
