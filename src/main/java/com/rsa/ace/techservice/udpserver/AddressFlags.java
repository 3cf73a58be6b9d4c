/*
 * Wraps one flags byte from a received key record and reports bits 6 and 7 (values 0x40 and 0x80),
 * each tested on its own.
 */
package com.rsa.ace.techservice.udpserver;

public class AddressFlags {

	public static final byte FLAG_40 = (byte) (1 << 6);
	public static final byte FLAG_80 = (byte) (1 << 7);
	
	private byte flags;
	
	public AddressFlags(byte flags) {
		this.flags = flags;		
	}

	public boolean hasFlag40() {
        return (flags & FLAG_40) == FLAG_40;
	}
    
	public boolean hasFlag80() {
        return (flags & FLAG_80) == FLAG_80;
    }
}
