/*
 * A closed catalogue of record type and length pairs. Each constant pairs a type code with the
 * payload length written into a record header, and the private constructor means no other pairs
 * can exist. The same type code can appear with different lengths, such as type 1 with 0 or 0xE8,
 * so a type alone does not fix the length.
 */
package com.rsa.ace.techservice.udpserver;

/**
 * This class encodes record types with associated defined lengths.
 */

public class RecordType {

    public static final RecordType TYPE_1_LEN_0 = new RecordType((byte) 1, (byte) 0);

    public static final RecordType TYPE_2_LEN_8 = new RecordType((byte) 2, (byte) 8);

    public static final RecordType TYPE_3_LEN_16 = new RecordType((byte) 3, (byte) 0x10);

    public static final RecordType TYPE_4_LEN_8 = new RecordType((byte) 4, (byte) 8);

    public static final RecordType TYPE_5_LEN_8 = new RecordType((byte) 5, (byte) 8);

    public static final RecordType TYPE_6_LEN_8 = new RecordType((byte) 6, (byte) 8);

    public static final RecordType TYPE_7_LEN_8 = new RecordType((byte) 7, (byte) 8);

    public static final RecordType TYPE_8_LEN_16 = new RecordType((byte) 8, (byte) 0x10);

    public static final RecordType TYPE_9_LEN_0 = new RecordType((byte) 9, (byte) 0);

    /**
     * 0xE8 is stored as the signed byte -24. Readers mask it with 0xFF, as RawRecord does, to get
     * 232.
     */
    public static final RecordType TYPE_1_LEN_232 = new RecordType((byte) 1, (byte) 0xE8);

    public static final RecordType TYPE_2_LEN_88 = new RecordType((byte) 2, (byte) 0x58);

    public static final RecordType TYPE_3_LEN_8 = new RecordType((byte) 3, (byte) 8);

    /**
     * 0x80 is stored as the signed byte -128 and becomes 128 after masking.
     */
    public static final RecordType TYPE_4_LEN_128 = new RecordType((byte) 4, (byte) 0x80);

    private byte type;

    private byte length;

    private RecordType(byte type, byte length) {
        this.type = type;
        this.length = length;
    }

    /**
     * @return Returns the length.
     */
    public byte getLength() {
        // Returns the raw signed byte, so lengths above 127 come back negative unless masked with
        // 0xFF.
        return length;
    }

    /**
     * @return Returns the type.
     */
    public byte getType() {
        return type;
    }

}
