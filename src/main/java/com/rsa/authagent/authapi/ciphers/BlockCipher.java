package com.rsa.authagent.authapi.ciphers;

/** A cipher of the agent's data files and packets; see {@link CipherFactory}. */
public interface BlockCipher {
    void setKey(byte[] key);

    byte[] encrypt(byte[] in);

    byte[] encrypt(byte[] in, int offset, int length);

    byte[] decrypt(byte[] out);

    byte[] decrypt(byte[] out, int offset, int length);

    void reset();
}
