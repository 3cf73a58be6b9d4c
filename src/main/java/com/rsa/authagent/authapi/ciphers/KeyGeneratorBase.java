package com.rsa.authagent.authapi.ciphers;

import java.net.InetAddress;
import java.security.GeneralSecurityException;

/**
 * This lightweight base class is to be subclassed by
 * key generator implementations.
 */
public abstract class KeyGeneratorBase
{
  public static final int MAX_USER_LENGTH = 32;
  public static final int TIME_FIELD_LENGTH = 4;
  public static final int ADDRESS_LENGTH = 4;
  public static final int RESERVED_LENGTH = 4;
  protected byte [] seedBuffer;
  protected byte [] keystream;
  protected KeyBlock [] blocks;
  protected int timeSlot;

  public KeyGeneratorBase() throws GeneralSecurityException
  {
  }

  /**
   * Generates the key blocks. The base implementation returns the
   * current key blocks unchanged.
   *
   * @param username the user name.
   * @param host the machine name and domain of the user client computer.
   * @param hostAddress the IP address of the user client computer.
   * @param time the time of the request.
   * @return the key blocks.
   * @throws GeneralSecurityException when anything goes wrong (missing algorithm).
   */
  public KeyBlock[] generate(String username, String host,
    InetAddress hostAddress, long time)
    throws GeneralSecurityException
  {
    return(blocks);
  }

  /**
   * Fills the given key block array with the ciphers generated for data protection.
   *
   * @param username the user name.
   * @param host the machine name and domain of the user client computer.
   * @param hostAddress the IP address of the user client computer.
   * @param time the time of the request.
   * @param newBlocks the array to fill with key blocks.
   * @return the number of bytes stuffed into newBlocks.
   * @throws GeneralSecurityException when anything goes wrong (missing algorithm).
   */
  public int generateInto(String username, String host,
    InetAddress hostAddress, long time, KeyBlock[] newBlocks)
    throws GeneralSecurityException
  {
    return 0;
  }

  /**
   * Copies private key blocks member.
   */
  protected KeyBlock[] copyBlocks()
  {
    KeyBlock[] newBlocks = (KeyBlock[])blocks.clone();
    for (int i = 0; i < blocks.length; i++)
    {
      newBlocks[i] = new KeyBlock(blocks[i].getData());
    }
    return newBlocks;
  }

  /**
   * Translates time from milliseconds since
   * 1/1/70 GMT to minutes since 1/1/70 GMT.
   */
  protected int toTimeSlot(long millis)
  {
    int minutes = (int)((millis/1000/60) & 0x00000000FFFFFFFF);
    return minutes;
  }

  /**
   * Converts the number to its four big-endian bytes.
   */
  protected byte[] intToBytes(int num)
  {
    byte [] b = new byte[4];
    for (int i = b.length-1; i >= 0; i--)
    {
      b[i] = (byte)(0x000000FF & num);
      num = num >> 8;
    }
    return(b);
  }

  /**
   * Converts the number to its eight big-endian bytes.
   * Not used.
   */
  protected byte[] longToBytes(long num)
  {
    byte [] b = new byte[8];
    for (int i = b.length-1; i >= 0; i--)
    {
      b[i] = (byte)(0x00000000000000FF & num);
      num = num >> 8;
    }
    return(b);
  }

  /**
   * Stores the last two bits of the time slot in the two low order bits
   * of the first byte of the first key block.
   */
  protected void finalize()
  {
    byte [] bytes = blocks[0].getData();
    int twoBits = timeSlot;
    twoBits = twoBits & 0x0003;
    int lastTimeByte = bytes[0];
    lastTimeByte = lastTimeByte & 0x00fc;
    lastTimeByte+= twoBits;
    bytes = new byte[1];
    bytes[0] = (byte)lastTimeByte;
    blocks[0].setData(bytes);
  }
}
