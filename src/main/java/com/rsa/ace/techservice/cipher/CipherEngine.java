/*
 * Common contract for the engines CipherFactory builds: keying, encrypting and decrypting between
 * byte arrays, a type code and output sizing.
 */
package com.rsa.ace.techservice.cipher;

public interface CipherEngine {
   public void init(byte[] k) throws CipherException;

   public int decrypt(byte[] inputBuf, int startOffset, byte[] outputBuf) throws CipherException;

   public int encrypt(byte[] inputBuf, int endOffset, int startOffset, byte[] outputBuf) throws CipherException;

   public byte getType();

   public int getOutputSize(int l);
}
