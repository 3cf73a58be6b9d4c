/*
 * Stand-in for the random generator of the outside crypto library com.rsa.jsafe,
 * which cannot be had here. It wraps java.security.SecureRandom, which seeds
 * itself; the algorithm and device names are ignored.
 */
package com.rsa.jsafe;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class JSAFE_SecureRandom {
    private final SecureRandom random = new SecureRandom();

    public static JSAFE_SecureRandom getInstance(String name, String device)
            throws NoSuchAlgorithmException {
        return new JSAFE_SecureRandom();
    }

    public void autoseed() {
        random.nextInt();
    }

    public void generateRandomBytes(byte[] data, int offset, int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        System.arraycopy(bytes, 0, data, offset, length);
    }

    public int nextInt() {
        return random.nextInt();
    }
}
