/*
 * Holds one protocol packet in a ByteBuffer: an 8-byte MessageHeader, then the body, optionally
 * closed by a PacketChecksum. Outbound packets start as a 508-byte buffer with the header already
 * written; subclasses fill the body. encodeMessage then pads with random bytes, appends the
 * checksum and CRC, encrypts from the offset when the header type and active key call for it, and
 * wraps the result in an AuthEnvelope. Inbound packets wrap the received bytes, and decodeMessage
 * parses the header and decrypts in place. Both paths share one cached cipher chosen by header
 * type.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.ace.techservice.cipher.CipherFactory;
import com.rsa.ace.techservice.cipher.CipherEngine;
import com.rsa.ace.techservice.cipher.CipherException;
import com.rsa.ace.techservice.util.RandomSource;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.config.AgentSessionCache;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

public abstract class AuthPacketBase {
    /**
     * Shared by all instances; only nextSequence changes it, and it does so under the class lock.
     */
    static short sequenceCounter = 0;
    private ByteBuffer buffer;
    private MessageHeader header;
    private PacketChecksum extension;
    private long timestamp;
    private byte[] key;
    private byte[] activeKey;
    /**
     * Index where encryption and decryption begin; set to 8, just past the header.
     */
    private int offset;
    private CipherEngine cipher;
    private AuthEnvelope packet = null;
    private AgentSessionCache config;

    static synchronized short nextSequence() {
        if(sequenceCounter == 65535) {
            sequenceCounter = 0;
        } else {
            ++sequenceCounter;
        }

        return sequenceCounter;
    }

    /**
     * Base packets have no payload; subclasses may override this.
     */
    public byte[] getPayload() {
        return null;
    }

    public AuthPacketBase(byte[] message) {
        // Wrapping shares the array, so later writes through the buffer change the caller's bytes.
        this.buffer = ByteBuffer.wrap(message);
        this.timestamp = System.currentTimeMillis();
        this.offset = 8;
    }

    public AuthPacketBase(AuthEnvelope pkt) {
        // Reuses the envelope's data array as the buffer and keeps the envelope as the
        // already-encoded packet.
        this(pkt.getData());
        this.packet = pkt;
    }

    public AuthPacketBase(byte type, byte protocol, byte flags, byte status, byte reserved, AgentSessionCache config) throws AuthException {
        this(type, protocol, nextSequence(), flags, status, reserved, config);
    }

    public AuthPacketBase(byte type, byte protocol, short sequence, byte flags, byte status, byte reserved, AgentSessionCache config) throws AuthException {
        // An outbound packet holds at most 508 bytes. Writing the header leaves the position at 8,
        // ready for body writes.
        this(new byte[508]);
        this.header = new MessageHeader(type, protocol, sequence, flags, status, reserved);
        this.header.writeTo(this.buffer);
        this.config = config;
        // The session cache's key becomes the active key unless setKey or setActiveKey later
        // replaces it.
        this.key = config.getCachedData();
        this.activeKey = this.key;
    }

    public int decodeMessage() throws AuthException {
        // Reads the header from the buffer's current position, which is 0 for a freshly wrapped
        // packet.
        this.header = new MessageHeader(this.buffer);

        try {
            // With type 0 or no active key, the bytes are left exactly as received.
            if(this.header.getType() != 0 && this.hasActiveKey()) {
                this.cipher = this.getCipher();
                // 1016 bytes, twice the 508-byte outbound size.
                byte[] decrypted = new byte[1016];
                int payloadSize = this.cipher.decrypt(this.buffer.array(), this.offset, decrypted);
                this.buffer.clear();
                // The decrypted bytes replace the buffer contents from index 0. If they exceed the
                // buffer's capacity, the resulting exception is wrapped as AuthException.
                this.buffer.put(decrypted, 0, payloadSize);
                // Body reads resume just past the 8-byte header.
                this.buffer.position(8);
            }

            // The same value is returned on every success.
            return 2;
        } catch (Exception e) {
            throw new AuthException(AuthSessionFactory.xorDecode(""), e);
        }
    }

    protected void encodeMessage() throws AuthException {
        // Rewrites the header at index 0 so changes made after construction, such as setType,
        // reach the wire. The body's write position is then restored.
        int pos = this.buffer.position();
        this.buffer.position(0);
        this.header.writeTo(this.buffer);
        this.buffer.position(pos);

        try {
            if(this.extension != null) {
                try {
                    // space left before the checksum is filled with random bytes
                    int padding = 508 - this.buffer.position() - this.extension.getLength();
                    // Example: a body ending at position 100 with a 16-byte checksum gives padding
                    // 392. A body that leaves no room for the checksum gives a negative value and
                    // fails.
                    if(padding < 0) {
                        throw new AuthException(AuthSessionFactory.xorDecode(""));
                    }

                    // Random bytes go straight into the backing array, so the buffer position
                    // stays where the body ended.
                    RandomSource.getInstance().fillRandom(this.buffer.array(), this.buffer.position(), padding);
                } catch (NoSuchAlgorithmException e) {
                    throw new AuthException("" + AuthSessionFactory.xorDecode("") + e);
                }

                // The CRC is appended only when writeTo reports true, and it covers every byte
                // from index 0 up to the current position.
                if(this.extension.writeTo(this.buffer)) {
                    this.buffer.putInt(this.extension.computeCrc(this.buffer.array(), 0, this.buffer.position()));
                }
            }

            // Sized from the limit, which AuthMessage lowers to 124 for its packets.
            byte[] output = new byte[this.buffer.limit()];
            if(this.header.getType() != 0 && this.hasActiveKey()) {
                this.cipher = this.getCipher();

                try {
                    // For type 1, the type byte at index 4 is zeroed in the plain buffer before
                    // encryption; the write position is restored afterwards.
                    if(this.header.getType() == 1) {
                        pos = this.buffer.position();
                        this.buffer.position(4);
                        this.buffer.put((byte)0);
                        this.buffer.position(pos);
                    }

                    int len = this.cipher.encrypt(this.buffer.array(), this.buffer.position(), this.offset, output);
                    // Clears the cipher's key immediately after encryption.
                    this.clearCipher();
                    this.buffer.position(0);
                    // The ciphertext overwrites the buffer from index 0.
                    this.buffer.put(output, 0, len);
                } catch (CipherException e) {
                    throw new AuthException(AuthSessionFactory.xorDecode(""), e);
                }
            }

            this.buffer.position(0);
            this.buffer.get(output);
            this.buffer.limit();
            // The envelope shares the buffer's whole array and uses the limit as the datagram
            // length. Any failure above, including a short buffer, is rethrown as AuthException.
            this.packet = new AuthEnvelope(this.buffer.array(), this.buffer.limit());
        } catch (Exception e) {
            throw new AuthException(AuthSessionFactory.xorDecode(""), e);
        }
    }

    public void setType(byte type) {
        this.header.setType(type);
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return this.offset;
    }

    /**
     * Setting the key also replaces the active key that getCipher uses.
     */
    public void setKey(byte[] key) {
        this.key = key;
        this.setActiveKey(this.key);
    }

    public boolean hasKey() {
        return this.key != null;
    }

    public void setExtension(ByteBuffer buffer) throws AuthException {
        this.extension = new PacketChecksum(buffer);
    }

    /**
     * Returns the header's flags byte.
     */
    public byte getCode() {
        return this.header.getFlags();
    }

    public MessageHeader getHeader() {
        return this.header;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public byte[] getMac() {
        return this.extension == null?null:this.extension.getData();
    }

    public CipherEngine getCipher() {
        // A non-null cipher is cached and returned on later calls without checking the type again.
        if(this.cipher == null) {
            try {
                // Type 1 maps to cipher algorithm 3, and types 2 and 3 to algorithm 2. Any other
                // type, or any creation failure, leaves the cipher null, and null is returned.
                switch(this.header.getType()) {
                    case 1:
                        this.cipher = CipherFactory.create((byte)3, this.activeKey);
                        break;
                    case 2:
                        this.cipher = CipherFactory.create((byte)2, this.activeKey);
                        break;
                    case 3:
                        this.cipher = CipherFactory.create((byte)2, this.activeKey);
                        break;
                    default:
                        this.cipher = null;
                }
            } catch (Exception e) {
                this.cipher = null;
            }
        }

        return this.cipher;
    }

    // replaces the cipher key with zeros
    private void clearCipher() {
        if(this.cipher != null && this.activeKey != null) {
            try {
                // A failed re-initialisation is ignored, so this method never throws.
                this.cipher.init(new byte[this.activeKey.length]);
            } catch (CipherException ignored) {
            }

        }
    }

    protected void skip(int count) throws AuthException {
        try {
            // Moving past the limit makes position throw, which is reported as AuthException.
            this.buffer.position(this.buffer.position() + count);
        } catch (Exception e) {
            throw new AuthException(AuthSessionFactory.xorDecode(""), e);
        }
    }

    public AuthEnvelope getPacket() throws AuthException {
        return this.packet;
    }

    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(2048);
        buf.append(AuthSessionFactory.xorDecode(""));
        buf.append(this.header.toString());
        buf.append(AuthSessionFactory.xorDecode(""));
        buf.append(this.timestamp);
        buf.append(AuthSessionFactory.xorDecode(""));
        // The checksum is printed only if one was set.
        buf.append(this.extension == null?AuthSessionFactory.xorDecode(""):this.extension.toString());
        buf.append(AuthSessionFactory.xorDecode(""));
        return buf.toString();
    }

    public byte[] getSecondaryKey() {
        return null;
    }

    public byte[] getActiveKey() {
        return this.activeKey;
    }

    public void setActiveKey(byte[] activeKey) {
        this.activeKey = activeKey;
    }

    public boolean hasActiveKey() {
        return this.activeKey != null;
    }

    public void setExtension(PacketChecksum extension) {
        this.extension = extension;
    }

    public AgentSessionCache getConfig() {
        return this.config;
    }
}
