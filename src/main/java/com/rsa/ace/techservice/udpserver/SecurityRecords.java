/*
 * Decodes a security record set from the raw record's buffer. It reads a version byte, 3 reserved
 * bytes and a 4-byte signature, then exactly 30 VersionInfo entries read back to back. toString
 * prints each of the 4 signature bytes as a signed decimal and then every entry.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;

public class SecurityRecords {
	private RawRecord rawRecord;
	
    /**
     * Both counts are instance fields rather than static constants; SLOT_COUNT matches the
     * signature length.
     */
    public final int RECORD_COUNT = 30;  
    public final int SLOT_COUNT = 4;  
    private byte version;  
    private byte[] reserved;  
    private byte[] signature; 
    private VersionInfo[] entries =  new VersionInfo[RECORD_COUNT];
    
	public SecurityRecords(RawRecord rec) {
		this.rawRecord = rec;
		ByteBuffer buffer = rec.getBuffer();
		reserved = new byte[3];
		signature = new byte[4];
		version = buffer.get();
		buffer.get(reserved);
		buffer.get(signature);
		for (int i = 0; i < RECORD_COUNT; i++)
		{
			entries[i] = new VersionInfo(buffer);
		}
	}
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer(2048);
		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(version);
		buf.append(AuthSessionFactory.xorDecode(""));
		
		String str = AuthSessionFactory.xorDecode("") + signature[0];
		
		// Starts at 1 because byte 0 was already added above.
		for(int i = 1; i<SLOT_COUNT; i++){
			str += AuthSessionFactory.xorDecode("") + signature[i]; 
		}
		buf.append(str);
		for(int i = 0; i<RECORD_COUNT; i++){
			buf.append(AuthSessionFactory.xorDecode("") + i + AuthSessionFactory.xorDecode("")); 
			buf.append(entries[i]);
		}
		buf.append(AuthSessionFactory.xorDecode(""));
		return buf.toString();
	}

	/**
	 * Returns the internal array rather than a copy.
	 */
	public byte[] getSignature() {
		return signature;
	}

}
