package com.rsa.authagent.authapi.ciphers;

import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.logger.AgentDebugger;

import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Generates a <code>KeyBlock</code> array that contains the ciphers
 * used to protect data transfer.
 */
public class StreamKeyGenerator extends KeyGeneratorBase
{
  private StreamCipher fCipher;

  /**
   * Default constructor.
   */
  public StreamKeyGenerator() throws GeneralSecurityException
  {
    blocks = new KeyBlock[4];
    for (int i = 0; i < blocks.length; i++)
    {
      blocks[i] = new KeyBlock();
    }
    seedBuffer = new byte[MAX_USER_LENGTH+TIME_FIELD_LENGTH+ADDRESS_LENGTH];
    keystream = new byte[(blocks.length*KeyBlock.BLOCK_SIZE)];
    fCipher = new StreamCipher(56789);
  }

  /**
   * Creates the key blocks.
   *
   * @param username the user name.
   * @param host the machine name and domain of the user client computer.
   * @param hostAddress the IP address of the user client computer.
   * @param time the time of the request.
   * @return the key blocks.
   * @throws GeneralSecurityException when anything goes wrong (missing algorithm).
   */
  public KeyBlock[] generate(String username, String host,
    InetAddress hostAddress, long time) throws GeneralSecurityException
  {
    int uLength = username.length();
    int mLength = host.length();
    byte[] pad = new byte[4];
    timeSlot = this.toTimeSlot(time);
    byte[] seed = this.intToBytes(timeSlot);
    if (uLength > MAX_USER_LENGTH) uLength = MAX_USER_LENGTH;
    Arrays.fill(seedBuffer, (byte)0);
    System.arraycopy(username.getBytes(), 0, seedBuffer, 0, uLength);
    if (mLength > (MAX_USER_LENGTH-uLength)) mLength = MAX_USER_LENGTH-uLength;
    System.arraycopy(host.getBytes(), 0, seedBuffer, uLength, mLength);
    System.arraycopy(seed, 0, seedBuffer, MAX_USER_LENGTH, TIME_FIELD_LENGTH);
    System.arraycopy(hostAddress.getAddress(), 0, seedBuffer,
      MAX_USER_LENGTH+TIME_FIELD_LENGTH, ADDRESS_LENGTH);
    try
    {
      fCipher.encrypt(keystream, seedBuffer);
      for(int i = 0; i < blocks.length; i++)
      {
        blocks[i].setDataRange(keystream,(i*KeyBlock.BLOCK_SIZE), 0);
      }
      finalize();
    }
    catch (Exception duh)
    {
      AgentDebugger.trace(AuthSessionFactory.xorDecode("")+duh.getMessage());
      throw new GeneralSecurityException(duh.getMessage());
    }
    return(copyBlocks());
  }

  /**
   * Fills the given key block array with the ciphers generated for data protection.
   *
   * @param username the user name.
   * @param host the machine name and domain of the user client computer.
   * @param hostAddress the IP address of the user client computer.
   * @param time the time of the request.
   * @param blockArray the array to fill with key blocks.
   * @return the number of bytes stuffed into blockArray.
   * @throws GeneralSecurityException when anything goes wrong (missing algorithm).
   */
  public int generateInto(String username, String host,
    InetAddress hostAddress, long time, KeyBlock[] blockArray)
    throws GeneralSecurityException
  {
    KeyBlock[] copies = generate(username, host, hostAddress, time);
    int count = blockArray.length;
    if (count > blocks.length) count = blocks.length;
    System.arraycopy(copies,0,blockArray,0,count);
    return (count*KeyBlock.BLOCK_SIZE);
  }

}
