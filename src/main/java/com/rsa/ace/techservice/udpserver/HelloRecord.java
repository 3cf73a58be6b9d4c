/*
 * A send-side record that is only a header: type 1 with a payload length of zero.
 */
package com.rsa.ace.techservice.udpserver;

public class HelloRecord extends RawRecord {
    
    /**
     * Constructor for Hello Record.
     *
     */
    public HelloRecord() {
        super(RecordType.TYPE_1_LEN_0);
    }

}
