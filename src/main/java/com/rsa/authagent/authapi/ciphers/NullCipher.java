/*
 * Implements BlockCipher as a pass-through: keys are ignored, encrypt and decrypt return the very
 * array they receive unchanged, and reset does nothing.
 */
package com.rsa.authagent.authapi.ciphers;

public class NullCipher implements BlockCipher {

	public NullCipher() {
	}

	public void setKey(byte[] key) {
	}

	public void setKey(byte[] key, int offset, int keyLength) {
	}

	public byte[] encrypt(byte[] in) {
		return (in);
	}

	public byte[] encrypt(byte[] in, int offset, int length) {
		return in;
	}

	public byte[] decrypt(byte[] out) {
		return out;
	}

	public byte[] decrypt(byte[] out, int offset, int length) {
		return out;
	}

	public void reset() {
	}
}
