package com.rsa.ace.techservice.udpserver;

import java.net.InetAddress;

public class AddressRecord extends RawRecord {
    
    /**
     * Constructor for Address Record.
     * 
     * @param addr
     *            The IP addr to put into the record.
     */
    public AddressRecord(InetAddress addr) {
        super(RecordType.TYPE_2_LEN_8);
        buffer.put((new byte[4]));
        buffer.put((addr.getAddress()));
    }

}
