package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;

public class KeyDescriptor {
	private int id;
	private byte[] keyData = new byte[16];
	private byte nameLength;
	private byte flags;


	public KeyDescriptor(ByteBuffer buf) throws AuthException {
		readFrom(buf);
	}

	public KeyDescriptor(int id, byte[] keyData, byte nameLength, byte flags) throws AuthException {
		this.id = id;
		System.arraycopy(keyData, 0, this.keyData, 0, keyData.length > this.keyData.length ? this.keyData.length : keyData.length);
		this.nameLength = nameLength;
		this.flags = flags;
	}

	/**
	 * Read a KeyDescriptor from a buffer
	 * 
	 * @param source the source buffer to read from
	 * @throws AuthException if the buffer cannot be read
	 */
	public void readFrom(ByteBuffer source) throws AuthException {
		try {
			id = source.getInt();
			source.get(keyData);
			nameLength = source.get();
			flags = source.get();
		} catch (Exception e) {
			throw new AuthException(AuthSessionFactory.xorDecode(""), e);
		}
	}

	/**
	 * Write KeyDescriptor to buffer
	 * 
	 * @param dest the destination buffer to write into
	 */
	public void writeTo(ByteBuffer dest) throws AuthException {
		try {
			dest.putInt(id);
			dest.put(keyData);
			dest.put(nameLength);
			dest.put(flags);
		} catch (Exception e) {
			throw new AuthException(AuthSessionFactory.xorDecode(""), e);
		}
		
	}


	/** Implementation of Object.toString()
	 */
	public String toString() {
		StringBuffer val = new StringBuffer(2048);
		val.append(AuthSessionFactory.xorDecode("")).append(id).append(AuthSessionFactory.xorDecode("")).append("********").append(AuthSessionFactory.xorDecode("")).append(nameLength)
		.append(AuthSessionFactory.xorDecode("")).append(flags).append(AuthSessionFactory.xorDecode(""));
		return val.toString();     
	}
}
