/*
 * Stand-in for the message digest of the outside crypto library com.rsa.jsafe,
 * which cannot be had here. It hands the work to java.security.MessageDigest;
 * an empty name gives a digest of 20 bytes (SHA-1). The device name is ignored.
 */
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public class JSAFE_MessageDigest {
    private final MessageDigest digest;

    private JSAFE_MessageDigest(MessageDigest digest) {
        this.digest = digest;
    }

    public static JSAFE_MessageDigest getInstance(String name, String device)
            throws GeneralSecurityException {
        return new JSAFE_MessageDigest(MessageDigest.getInstance(
                name == null || name.length() == 0 ? "SHA-1" : name));
    }

    public void digestInit() {
        digest.reset();
    }

    public void digestUpdate(byte[] data, int offset, int length) {
        digest.update(data, offset, length);
    }

    public byte[] digestFinal() {
        return digest.digest();
    }

    public int digestFinal(byte[] out, int offset) throws GeneralSecurityException {
        return digest.digest(out, offset, out.length - offset);
    }

    public void clearSensitiveData() {
        digest.reset();
    }
}
