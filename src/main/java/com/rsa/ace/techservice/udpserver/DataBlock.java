/*
 * A fixed 320-byte data area with a running fill length and a count of append calls. append copies
 * each argument right after the previous one. readFrom and writeTo always move all 320 bytes,
 * whatever has been appended, and readFrom leaves the count and length at 0.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;

public class DataBlock {

	private static final int SIZE = 7;
	private int appendCount = 0;
	private byte[] reserved = new byte[SIZE];
	/**
	 * Always 320 bytes; unfilled bytes stay zero and are still written.
	 */
	private byte[] data = new byte[320];
	private int dataLength = 0;

	public DataBlock() {
	}

	public DataBlock(ByteBuffer buf) throws AuthException {
		readFrom(buf);
	}

	/**
	 * Needs 320 remaining bytes; underflow is wrapped in an AuthException.
	 */
	public void readFrom(ByteBuffer buf) throws AuthException {
		try {
			buf.get(data);
		} catch (Exception e) {
			throw new AuthException(AuthSessionFactory.xorDecode(""),
					e);
		}
	}

	public void writeTo(ByteBuffer buf) throws AuthException {

		try {
			buf.put(data);
		} catch (Exception e) {
			throw new AuthException(AuthSessionFactory.xorDecode(""),
					e);
		}
	}

	/**
	 * The count rises before the copy, so an argument that does not fit makes arraycopy throw
	 * after counting it. For example, appending 300 bytes and then 30 leaves count 2 and length
	 * 300.
	 */
	public void append(byte[] arg) throws AuthException {
		appendCount++;
		System.arraycopy(arg, 0, data, dataLength, arg.length);
		dataLength += arg.length;
		if (dataLength < 0)
			throw new AuthException(AuthSessionFactory.xorDecode(""));
	}

	/**
	 * Returns a copy, so callers cannot change the stored bytes.
	 */
	public byte[] getData() {
		return (byte[]) data.clone();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(2048);
		buf.append(AuthSessionFactory.xorDecode(""));
		buf.append(appendCount);
		buf.append(AuthSessionFactory.xorDecode(""));
		return buf.toString();
	}

	public int getAppendCount() {
		return appendCount;
	}
}
