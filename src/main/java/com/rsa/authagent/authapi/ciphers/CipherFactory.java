package com.rsa.authagent.authapi.ciphers;

/**
 * Creates cipher modules by type code. Each call returns a new instance.
 */
public class CipherFactory
{
  public static final int TYPE_NONE = 0;

  public static final int TYPE_PRIMARY = 10;

  public static final int TYPE_SECONDARY = 20;

  /**
   * Not instantiable.
   */
  private CipherFactory()
  {
  }

  /**
   * Creates a new cipher for the given type; unknown types get the
   * default cipher.
   * @see #TYPE_NONE
   * @see #TYPE_PRIMARY
   * @see #TYPE_SECONDARY
   */
  public static BlockCipher create(int type)
  {
    BlockCipher cipher;
    switch (type)
    {
    case TYPE_PRIMARY:
      cipher = new DesCbcCipher();
      break;
    case TYPE_SECONDARY:
      cipher = new CfbCipher();
      break;
    default:
      cipher = new NullCipher();
    }
    return(cipher);
  }

}
