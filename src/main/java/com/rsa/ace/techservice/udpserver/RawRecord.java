package com.rsa.ace.techservice.udpserver;

import java.nio.ByteBuffer;

public class RawRecord {

    private RecordHeader header;

    /**
     * @return Returns the header.
     */
    public RecordHeader getHeader() {
        return header;
    }

    protected ByteBuffer buffer;
    
    /**
     * @return Returns the buffer.
     */
    public ByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * Use this constructor for receives (from server).
     * @param source the byteBuffer for the source.
     */
    public RawRecord(ByteBuffer source) {
        header = new RecordHeader(source);
        buffer = ByteBuffer.allocate(header.getLength());
        source.get(buffer.array());
        buffer.position(0);
    }
    
    /**
     * Constructor for sends (toward server). 
     * @param arr The array to wrap in the record.
     */
    public RawRecord(byte[] arr) {
        buffer = ByteBuffer.wrap(arr);
    }

    /**
     * Constructor for sends of certain types (toward server). 
     * @param type The type and length of the record.
     */
    public RawRecord(RecordType type) {
        this (new byte[RecordHeader.HEADER_SIZE + (type.getLength() & 0xFF)]);
        header = new RecordHeader(type);
        // write the updated header to the new buffer.
        header.writeTo(buffer);
    }

    public byte[] toBytes() {
        return (byte[])buffer.array().clone();
    }
    
}
