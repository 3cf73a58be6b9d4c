/*
 * Implements BlockCipher on top of a JSAFE symmetric cipher with an 8-byte key. Whole 8-byte
 * blocks go through the library, and a trailing partial block is XORed with one encrypted
 * keystream block. The constructor builds the cipher and a blank key object, and setKey fills that
 * key and sets keySet. Until keySet is true, encrypt and decrypt hand back their argument
 * unchanged. Both directions derive the tail keystream by encrypting the previous ciphertext
 * block, or eight zeros when there is none.
 */
package com.rsa.authagent.authapi.ciphers;

import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.logger.AgentDebugger;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SymmetricCipher;

public class DesCbcCipher implements BlockCipher {
	private static final String cbcPkcs5Transform = "DES/CBC/PKCS5Padding";
	private static final String cbcNoPadTransform = "DES/CBC/NoPad";
	private static final String ecbPkcs5Transform = "DES/ECB/PKCS5Padding";
	private static final String ecbNoPadTransform = "DES/ECB/NoPad";
	private static final int BLOCK_SIZE = 8;
	/**
	 * Shared by every instance; each constructor refills it with zeros before passing it to setIV.
	 */
	private static byte[] zeroIv = new byte[BLOCK_SIZE];

	private JSAFE_SecretKey secretKey;
	private JSAFE_SymmetricCipher cipher;
	private boolean keySet = false;

	/**
	 * If getInstance or setIV throws, the constructor returns before secretKey is assigned, so
	 * secretKey stays null and the try in setKey catches the resulting exception and leaves keySet
	 * false.
	 */
	public DesCbcCipher()
	{
		try {

			cipher = JSAFE_SymmetricCipher.getInstance(AuthSessionFactory.xorDecode("EER-HHF)Gg[ki"),
					AuthSessionFactory.xorDecode("Kauc"));
			java.util.Arrays.fill(zeroIv, (byte) 0);
			cipher.setIV(zeroIv, 0, zeroIv.length);

		} catch (Exception ex) {
			AgentDebugger
					.trace(AuthSessionFactory.xorDecode("Domqqxte}gy,j\u0080}ac,3")
							+ ex.getMessage());
			return;
		}

		secretKey = cipher.getBlankKey();
	}

	public void setKey(byte[] key) {
		setKey(key, 0, key.length);
	}

	/**
	 * Only the eight bytes starting at offset become the key; keyLen is checked against that
	 * minimum but otherwise unused, so a keyLen of 16 still yields an 8-byte key.
	 */
	public void setKey(byte[] keyData, int offset, int keyLen) {
		// If the keyData length less than required length
		// then set the keySetFlag to false
		if (keyLen < BLOCK_SIZE) {
			AgentDebugger
					.traceNormal(AuthSessionFactory.xorDecode("Le|$jqvt)lp,5.mweub4y{yq7"));
			keySet = false;
			return;
		}

		// If Key Data has invalid data
		// then set the keySetFlag to false
		if (keyData == null || ((offset + BLOCK_SIZE) > keyData.length)) {
			AgentDebugger
					.traceNormal(AuthSessionFactory.xorDecode("Jpswq&ncr*f\u007fy.bj1t~g{r9"));
			keySet = false;
			return;
		}

		try {
			secretKey.setSecretKeyData(keyData, offset, BLOCK_SIZE);
		} catch (Exception ex) {
			AgentDebugger.trace(AuthSessionFactory.xorDecode("tewIb}'c{|fz7.")
					+ ex.getMessage());
			keySet = false;
			return;
		}

		keySet = true;
	}

	public byte[] encrypt(byte[] input) {
		return encrypt(input, 0, input.length);
	}

	/**
	 * Once the key is set, this returns a new array rather than the input, or an empty array if
	 * the library throws. Example with inputCount 20: blocks at i=0 and i=8 go through
	 * encryptUpdate into output[0..15], and i=16 takes the 4-byte tail path.
	 */
	public byte[] encrypt(byte[] input, int offset, int inputCount) {
		// If Key Data has invalid data
		// Considering the input as Plain Text cipher and return back the input
		// data
		if (!keySet) {
			AgentDebugger
					.traceNormal(AuthSessionFactory.xorDecode("Le|$mev(gg\u007f,oilb1cxh;"));
			return input;
		}

		// If Input has invalid data
		// Considering the input as Plain Text cipher and return back the input
		// data
		if (input == null || (offset + inputCount) > input.length) {
			AgentDebugger
					.traceNormal(AuthSessionFactory.xorDecode("Jpswq&cg}i+ezz/aw2q}b|s:"));
			return input;
		}

		// Sized by the library for inputCount bytes; full blocks land at the same index they were
		// read from, input[offset+i] to output[i].
		byte[] output = new byte[cipher.getOutputBufferSize(inputCount)];
		try {
			cipher.encryptInit(secretKey);
			for (int i = 0; i < inputCount; i += BLOCK_SIZE) {
				if ((inputCount - i) >= BLOCK_SIZE) {
					cipher.encryptUpdate(input, offset + i, BLOCK_SIZE, output,
							i);
				} else {
					byte[] in2 = new byte[BLOCK_SIZE];
					byte[] out2 = new byte[cipher
							.getOutputBufferSize(BLOCK_SIZE)];
					// The tail keystream comes from the last full ciphertext block,
					// output[i-8..i-1]; with fewer than eight input bytes there is no such block,
					// so zeros are used.
					if (i > 0) {
						System.arraycopy(output, i - BLOCK_SIZE, in2, 0,
								BLOCK_SIZE);
					} else {
						java.util.Arrays.fill(in2, (byte) 0);
					}

					byte[] tempIv = new byte[BLOCK_SIZE];
					java.util.Arrays.fill(tempIv, (byte) 0);
					// Resetting to a zero IV and restarting encryption keeps the chaining state
					// left by the full blocks out of the single tail-block encryption.
					cipher.setIV(tempIv, 0, tempIv.length);
					cipher.encryptReInit();

					cipher.encryptUpdate(in2, 0, BLOCK_SIZE, out2, 0);
					int j = 0;
					// j walks the keystream from 0 while k covers only the inputCount-i leftover
					// bytes, which is at most 7.
					for (int k = i; k < inputCount; k++) {
						output[k] = (byte) (input[k + offset] ^ out2[j]);
						j++;
					}
				}
			}
		} catch (Exception ex) {
			AgentDebugger.trace(AuthSessionFactory.xorDecode("fpbr~vs(n|ye\u007f8/") + ex.getMessage());
			return new byte[0];
		}

		return output;
	}

	public byte[] decrypt(byte[] output) {
		return decrypt(output, 0, output.length);
	}

	/**
	 * Mirrors encrypt: full blocks are decrypted through the library, and the tail uses the same
	 * keystream derivation, encrypting the previous ciphertext block or zeros under a zero IV.
	 */
	public byte[] decrypt(byte[] output, int offset, int outputCount) {
		// If Key Data has invalid data
		// Considering the output as Cipher cipher and return back the output
		// data
		if (!keySet) {
			AgentDebugger
					.traceNormal(AuthSessionFactory.xorDecode("Le|$mev(gg\u007f,oilb1cxh;"));
			return output;
		}

		// If Output has invalid data
		// Considering the output as Cipher cipher and return back the output
		// data
		if (output == null || ((offset + outputCount) > output.length)) {
			AgentDebugger
					.traceNormal(AuthSessionFactory.xorDecode("Jpswq&cg}i+ezz/aw2q}b|s:"));
			return output;
		}

		// The result is exactly outputCount long and indexed from 0, whatever the offset.
		byte[] input = new byte[outputCount];
		try {
			cipher.decryptInit(secretKey);
			for (int i = 0; i < outputCount; i += BLOCK_SIZE) {
				if ((outputCount - i) >= BLOCK_SIZE) {
					cipher.decryptUpdate(output, offset + i, BLOCK_SIZE, input,
							i);
				} else {
					byte[] in2 = new byte[BLOCK_SIZE];
					byte[] out2 = new byte[BLOCK_SIZE];
					if (i > 0) {
						// offset is added here because the previous ciphertext block is read from
						// the caller's array, whereas encrypt reads it from its own output.
						System.arraycopy(output, i + offset - BLOCK_SIZE, in2,
								0, BLOCK_SIZE);
					} else {
						java.util.Arrays.fill(in2, (byte) 0);
					}

					// A separate cipher instance produces the tail keystream because the main
					// cipher is in decrypt mode here; its sensitive data is cleared right after
					// use.
					JSAFE_SymmetricCipher tempCipher = JSAFE_SymmetricCipher
							.getInstance(AuthSessionFactory.xorDecode("EER-HHF)Gg[ki"),
									AuthSessionFactory.xorDecode("Kauc"));
					byte[] tempIv = new byte[BLOCK_SIZE];
					java.util.Arrays.fill(tempIv, (byte) 0);
					tempCipher.setIV(tempIv, 0, tempIv.length);
					tempCipher.encryptInit(secretKey);
					tempCipher.encryptUpdate(in2, 0, BLOCK_SIZE, out2, 0);
					tempCipher.clearSensitiveData();

					int j = 0;
					for (int k = i; k < outputCount; k++) {
						input[k] = (byte) (output[k + offset] ^ out2[j]);
						j++;
					}
				}
			}
		} catch (Exception ex) {
			// Failure yields an empty array, as in encrypt.
			AgentDebugger.trace(AuthSessionFactory.xorDecode("eebr~vs(n|ye\u007f8/") + ex.getMessage());
			return new byte[0];
		}

		return input;
	}

	/**
	 * Clears only the library cipher's sensitive state; keySet keeps its value.
	 */
	public void reset() {
		cipher.clearSensitiveData();
	}
}// end of class
