/*
 * A send-side record of type 4 with an 8-byte payload, in which all 8 bytes are zero.
 */
package com.rsa.ace.techservice.udpserver;

public class PaddedRecord extends RawRecord {
    
    /**
     * Constructor for Padded record type.
     * 
     */
    public PaddedRecord() {
        super(RecordType.TYPE_4_LEN_8);
        buffer.put((byte)0);
        buffer.put(new byte[7]);
    }

}
