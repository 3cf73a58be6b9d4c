/*
 * Parses the payload of a received record into fixed fields, in this order: a 4-byte server IPv4
 * address, a key version byte, a flags byte, 6 reserved bytes, three 4-byte addresses and 64 bytes
 * of key material. That is 4+1+1+6+12+64 = 88 bytes, read from the record's buffer at its current
 * position. The getters hand out the parsed values, and toString joins them for display.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class AuthKeyRecord {

    private RawRecord record;
    private InetAddress serverAddress;
    private byte keyVersion;
    private AddressFlags flags;
    private byte[] reserved = new byte[6];
    public final int addressCount = 3;
    private InetAddress[] addresses = new InetAddress[addressCount];
    private byte[] keyMaterial = new byte[64];


    public AuthKeyRecord(RawRecord record) throws UnknownHostException {

        this.record = record;
        ByteBuffer buf = record.getBuffer();
        byte[] ip = new byte[4];
        // Each read advances the record's shared buffer. A buffer with fewer than 88 bytes left
        // makes ByteBuffer throw BufferUnderflowException, which this constructor passes on
        // unchecked.
        buf.get(ip);
        this.serverAddress = InetAddress.getByAddress(ip);
        this.keyVersion = buf.get();
        this.flags = new AddressFlags(buf.get());
        buf.get(reserved);
        // The same 4-byte array is refilled for every slot. An all-zero slot is left null, so
        // callers of getAddresses must expect null entries.
        for (int i=0; i < addressCount; i++) {
            buf.get(ip);
            if (ip[0] != 0 || ip[1] != 0 || ip[2] != 0 || ip[3] != 0) {
                addresses[i] = InetAddress.getByAddress(ip);
            }            
        }

        buf.get(keyMaterial);
    }
    /** Returns contents of translated data.
     */
    public String toString() {
        StringBuffer val = new StringBuffer(2048);
        val.append(AuthSessionFactory.xorDecode(""));
        val.append(AuthSessionFactory.xorDecode(""));
        val.append(serverAddress);
        val.append(AuthSessionFactory.xorDecode(""));
        val.append(flags);
        val.append(AuthSessionFactory.xorDecode(""));
        val.append(keyVersion);
        // A null slot appends as the text null.
        for (int i=0; i< addresses.length; i++) {
            val.append(AuthSessionFactory.xorDecode("")).append(i).append(AuthSessionFactory.xorDecode("")) ;
            val.append(addresses[i]);
        }
        val.append(AuthSessionFactory.xorDecode(""));
        return val.toString();
    }
    
    /** Returns provided IP Address
     * @return the server address
     */
    public InetAddress getServerAddress() {
        return serverAddress;
    }

	/** Returns addresses in translated data.
	 * @return the addresses
	 */
	public InetAddress[] getAddresses() {
		// Returns the internal array itself, so changes made by a caller alter this record.
		return this.addresses;
	}

	/** Returns key material in translated data.
	 * @return the key material
	 */
	public byte[] getKeyMaterial() {
		// Returns the internal 64-byte array, not a copy.
		return this.keyMaterial;
	}
	
	public byte getKeyVersion() {
		return this.keyVersion;
	}
    
	public AddressFlags getFlags() {
		return this.flags;
	}

}
