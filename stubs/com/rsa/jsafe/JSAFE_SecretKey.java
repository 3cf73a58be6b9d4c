/*
 * Stand-in for the secret key of the outside crypto library com.rsa.jsafe,
 * which cannot be had here. It only holds the key bytes for
 * JSAFE_SymmetricCipher, which hands the work to javax.crypto.
 */
package com.rsa.jsafe;

import javax.crypto.spec.SecretKeySpec;

public class JSAFE_SecretKey {
    private final String algorithm;
    private SecretKeySpec spec;

    JSAFE_SecretKey(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setSecretKeyData(byte[] data, int offset, int length) {
        spec = new SecretKeySpec(data, offset, length, algorithm);
    }

    SecretKeySpec getSpec() {
        return spec;
    }
}
