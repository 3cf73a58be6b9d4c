package com.rsa.authagent.authapi.ciphers;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Table-driven byte stream generator used to derive key material.
 */
public class StreamCipher
{
  /**
   * Substitution tables mixed into the output.
   */
  private static final char[] TABLE_A = {};
  private static final char[] TABLE_B = {};

  public static final int DEFAULT_KEY = 1234;
  public static final int DEFAULT_PORT = 56789;

  /** Number of mixing rounds */
  private int state;

  /**
   * Construct with the given number of mixing rounds.
   */
  public StreamCipher(int key)
  {
    setState(key);
  }

  /**
   * Sets the state.
   *
   * @param state the new state.
   */
  public void setState(int state)
  {
    this.state = state;
  }

  /**
   * Encrypts seed bytes.
   *
   * @param numBytes the number of encrypted bytes required.
   * @param seed the seed.
   * @return an allocated byte array containing a
   * symmetrically encrypted copy of seed.
   */
  public byte[] generate(int numBytes, byte[] seed)
    throws GeneralSecurityException
  {
    byte[] bytes = new byte[numBytes];
    encrypt(bytes, seed);
    return bytes;
  }

  /**
   * Encrypts bytes.
   *
   * @param result receives the encrypted in-place.
   * @param seed the clear source
   */
  public void encrypt(byte[] result, byte[] seed)
    throws GeneralSecurityException
  {
    int ix0 = 0;
    int ix1 = 0;
    int ix2 = 0;
    int ix3 = 0;
    int ix4 = 0;
    int key = this.state;

    if ((result == null) || (seed == null))
      throw new GeneralSecurityException(AuthSessionFactory.xorDecode(""));
    if ((result.length <= 0) || (seed.length <= 0))
      throw new GeneralSecurityException(AuthSessionFactory.xorDecode(""));
    Arrays.fill(result,(byte)0);

    while(key-- > 0)
    {
      result[ix0] += (byte)TABLE_A[ix3] + (byte)ix4++
        + ((byte)TABLE_B[ix2] ^ (byte)seed[ix1++]);
      // TABLE_A is indexed by the output byte from two rounds back
      ix3 = ix2;
      ix2 = result[ix0++]&0xff;
      if (ix0 == result.length) ix0 = 0;
      if (ix1 == seed.length) ix1 = 0;
      if (ix4 == 251) ix4 = 0;
    }
  }
}
