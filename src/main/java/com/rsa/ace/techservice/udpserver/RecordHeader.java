package com.rsa.ace.techservice.udpserver;

import java.nio.ByteBuffer;

public class RecordHeader {

    private static byte MARKER_A = 0x41; // 'A'

    private static byte MARKER_B = 0x42; // 'B'

    public static final int HEADER_SIZE = 8;

    private byte markerA;

    private byte type;

    private byte version;

    private byte markerB;

    private byte length;

    private byte reserved1;

    private byte reserved2;

    private byte reserved3;

    /**
     * Constructor for use when sending toward server.
     * @param type  The type and length to put into the header.
     */
    public RecordHeader(RecordType type) {
        this.type = type.getType();
        length = type.getLength();
        markerA = MARKER_A;
        markerB = MARKER_B;
        version = 1;
        reserved3 = reserved2 = reserved1 = 0;
    }

    /**
     * Constructor for use when received from Server.
     * @param source  The ByteBuffer containing the header data.
     */
    public RecordHeader(ByteBuffer source) {
        readFrom(source);
    }
    
    /**
     * @return Returns the length.
     */
    public int getLength() {
        return length & 0xFF;
    }

    /**
     * @return Returns the version.
     */
    public byte getVersion() {
        return version;
    }

    /**
     * @return Returns the type.
     */
    public byte getType() {
        return type;
    }
    
    /**
     * Write header to buffer
     * 
     * @param dest
     *            The destination buffer to write into
     */
    public void writeTo(ByteBuffer dest) {
        dest.put(markerA);
        dest.put(type);
        dest.put(version);
        dest.put(markerB);
        dest.put(length);
        dest.put(reserved1);
        dest.put(reserved2);
        dest.put(reserved3);
    }

    /**
     * Read a header from a buffer
     * 
     * @param source
     *            The source buffer to read from
     */
    public void readFrom(ByteBuffer source) {
        markerA = source.get();
        type = source.get();
        version = source.get();
        markerB = source.get();
        length = source.get();
        reserved1 = source.get();
        reserved2 = source.get();
        reserved3 = source.get();
    }
    
}
