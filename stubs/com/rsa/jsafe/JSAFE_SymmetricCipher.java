/*
 * Stand-in for the symmetric cipher of the outside crypto library com.rsa.jsafe,
 * which cannot be had here. It hands the work to javax.crypto.Cipher.
 * Names are "ALG/MODE/PAD" with the library's "NoPad" spelling; the second
 * argument selects a device and is ignored. An empty name gives a cipher with
 * 8-byte blocks and a 16-byte key, in CBC mode without padding.
 */
package com.rsa.jsafe;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Splits the transformation name into flags: any mode other than ECB counts as chained, so init
 * passes the stored IV, and any padding other than NoPadding counts as padded, so
 * getOutputBufferSize rounds up to the next whole 8-byte block (16 input bytes give 24). The
 * ReInit calls reuse the key from the last init, and the decrypt update calls run through the
 * encrypt ones.
 */
public class JSAFE_SymmetricCipher {
    private static final String DEFAULT_NAME = "Blowfish/CBC/NoPadding";
    private static final int BLOCK_SIZE = 8;

    private final Cipher cipher;
    private final String algorithm;
    private final boolean padded;
    private final boolean chained;
    private byte[] iv = new byte[BLOCK_SIZE];
    private JSAFE_SecretKey lastKey;

    private JSAFE_SymmetricCipher(String transformation) throws GeneralSecurityException {
        cipher = Cipher.getInstance(transformation);
        String[] parts = transformation.split("/");
        algorithm = parts[0];
        chained = parts.length > 1 && !parts[1].equalsIgnoreCase("ECB");
        padded = parts.length > 2 && !parts[2].equalsIgnoreCase("NoPadding");
    }

    public static JSAFE_SymmetricCipher getInstance(String name, String device)
            throws GeneralSecurityException {
        if (name == null || name.length() == 0) {
            return new JSAFE_SymmetricCipher(DEFAULT_NAME);
        }
        return new JSAFE_SymmetricCipher(name.endsWith("/NoPad") ? name + "ding" : name);
    }

    public JSAFE_SecretKey getBlankKey() {
        return new JSAFE_SecretKey(algorithm);
    }

    public void setIV(byte[] data, int offset, int length) {
        iv = new byte[length];
        System.arraycopy(data, offset, iv, 0, length);
    }

    private void init(int mode, JSAFE_SecretKey key) throws GeneralSecurityException {
        lastKey = key;
        if (chained) {
            cipher.init(mode, key.getSpec(), new IvParameterSpec(iv));
        } else {
            cipher.init(mode, key.getSpec());
        }
    }

    public void encryptInit(JSAFE_SecretKey key) throws GeneralSecurityException {
        init(Cipher.ENCRYPT_MODE, key);
    }

    public void decryptInit(JSAFE_SecretKey key) throws GeneralSecurityException {
        init(Cipher.DECRYPT_MODE, key);
    }

    public void encryptReInit() throws GeneralSecurityException {
        init(Cipher.ENCRYPT_MODE, lastKey);
    }

    public void decryptReInit() throws GeneralSecurityException {
        init(Cipher.DECRYPT_MODE, lastKey);
    }

    public int encryptUpdate(byte[] in, int offset, int length, byte[] out, int outOffset)
            throws GeneralSecurityException {
        return cipher.update(in, offset, length, out, outOffset);
    }

    public byte[] encryptUpdate(byte[] in, int offset, int length) {
        byte[] out = cipher.update(in, offset, length);
        return out == null ? new byte[0] : out;
    }

    public byte[] encryptFinal() throws GeneralSecurityException {
        return cipher.doFinal();
    }

    public int encryptFinal(byte[] out, int outOffset) throws GeneralSecurityException {
        return cipher.doFinal(out, outOffset);
    }

    public int decryptUpdate(byte[] in, int offset, int length, byte[] out, int outOffset)
            throws GeneralSecurityException {
        return encryptUpdate(in, offset, length, out, outOffset);
    }

    public byte[] decryptUpdate(byte[] in, int offset, int length) {
        return encryptUpdate(in, offset, length);
    }

    public byte[] decryptFinal() throws GeneralSecurityException {
        return cipher.doFinal();
    }

    public int getOutputBufferSize(int inputLength) {
        return padded ? (inputLength / BLOCK_SIZE + 1) * BLOCK_SIZE : inputLength;
    }

    public void clearSensitiveData() {
        iv = new byte[BLOCK_SIZE];
        lastKey = null;
    }
}
