package com.rsa.authagent.authapi.ciphers;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.util.Arrays;

/**
 * This lightweight container class for a cipher byte array has
 * methods to get and set data in one or a range of bytes at a time.
 */
public class KeyBlock
{
  public static final int BLOCK_SIZE = 16;
  private byte data[];

  /**
   * Default constructor.
   */
  public KeyBlock()
  {
    this.allocate(BLOCK_SIZE);
  }

  /**
   * Allow the block size to be set.
   */
  public KeyBlock(int size)
  {
    this.allocate(size);
  }

  /**
   * Constructor that sets the size and copies the given data.
   */
  public KeyBlock(byte [] bytes)
  {
    allocate(bytes.length);
    this.setData(bytes);
  }

  /**
   * Allocates a zeroed array of the given size.
   */
  private void allocate(int size)
  {
    data = new byte[size];
    Arrays.fill(data,(byte)0);
  }

  /**
   * Sets array data.
   *
   * @param newData the data to put into the array.
   */
  public void setData(byte[] newData)
  {
    copyIntoData(newData, 0, 0, data.length);
  }

  /**
   * Sets array data.
   *
   * @param newData the data to put into the array.
   * @param offset the offset within the array.
   */
  public void setDataFrom(byte[] newData, int offset)
  {
    copyIntoData(newData, 0, offset, data.length);
  }

  /**
   * Sets array data.
   *
   * @param newData the data to put into the array.
   * @param srcOffset the offset in the newData array.
   * @param destOffset the offset in the data array.
   */
  public void setDataRange(byte[] newData, int srcOffset, int destOffset)
  {
    copyIntoData(newData, srcOffset, destOffset, data.length);
  }

  /**
   * Sets array data.
   *
   * @param newData the data to put into the array.
   * @param srcOffset the offset in the newData array.
   * @param destOffset the offset in the data array.
   * @param num the number of bytes to copy in.
   */
  public void copyIntoData(byte[] newData, int srcOffset, int destOffset, int num)
  {
    if (newData == null)
    {
      throw new IllegalArgumentException(AuthSessionFactory.xorDecode(""));
    }
    if (srcOffset < 0 || destOffset < 0 || num < 0)
    {
      throw new IllegalArgumentException(AuthSessionFactory.xorDecode(""));
    }

    int srcDiff = newData.length - srcOffset;
    int destDiff = data.length - destOffset;
    if (srcDiff < 0 || destDiff < 0)
    {
      throw new IllegalArgumentException(AuthSessionFactory.xorDecode(""));
    }

    if (num > srcDiff)
    {
      num = srcDiff;
    }

    if (num > destDiff)
    {
      num = destDiff;
    }

    System.arraycopy(newData, srcOffset, data, destOffset, num);
  }

  /**
   * Gets array data.
   *
   * @return a clone of the byte array.
   */
  public byte[] getData()
  {
    return (byte[])data.clone();
  }
}
