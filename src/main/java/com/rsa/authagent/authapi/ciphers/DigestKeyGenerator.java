package com.rsa.authagent.authapi.ciphers;

import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.logger.AgentDebugger;
import com.rsa.jsafe.JSAFE_MessageDigest;

import java.net.InetAddress;
import java.security.GeneralSecurityException;

/**
 * Generates a <code>KeyBlock</code> array that contains the ciphers
 * used to protect data transfer.
 */
public class DigestKeyGenerator extends KeyGeneratorBase
{
  private static int BUFFER_LENGTH = 44;
  private static int PART_LENGTH = 4;
  public static final int BLOCK_COUNT = 5;

  private byte[] buffer = new byte[BUFFER_LENGTH];
  private JSAFE_MessageDigest digest;
  private static String[] labels = {AuthSessionFactory.xorDecode(""),AuthSessionFactory.xorDecode(""),AuthSessionFactory.xorDecode(""),AuthSessionFactory.xorDecode("")};

  /**
   * Default constructor.
   */
  public DigestKeyGenerator() throws GeneralSecurityException
  {
    blocks = new KeyBlock[BLOCK_COUNT];
    for (int i = 0; i < blocks.length; i++)
    {
      blocks[i] = new KeyBlock();
    }
    try
    {
      digest = JSAFE_MessageDigest.getInstance(AuthSessionFactory.xorDecode(""),AuthSessionFactory.xorDecode(""));
    }
    catch (Exception duh)
    {
      AgentDebugger.trace(duh.getMessage());
      throw new GeneralSecurityException(duh.toString());
    }
  }

  /**
   * Creates the key blocks that correspond to each usage.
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
    java.util.Arrays.fill(buffer, (byte)0);
    System.arraycopy(username.getBytes(), 0, buffer, 0, username.length());
    System.arraycopy(host.getBytes(), 0, buffer, username.length(), host.length());
    timeSlot = this.toTimeSlot(time);
    byte[] seed = this.intToBytes(timeSlot);
    System.arraycopy(seed, 0, buffer, KeyGeneratorBase.MAX_USER_LENGTH,
      seed.length);
    System.arraycopy(hostAddress.getAddress(), 0, buffer, (KeyGeneratorBase.MAX_USER_LENGTH
      +4), KeyGeneratorBase.ADDRESS_LENGTH);
    try
    {
      fillBlock(0,0,4);
      fillBlock(1,1,4);
      fillBlock(2,2,4);
      fillBlock(3,3,4);
      finalize();
    }
    catch (Exception duh)
    {
      AgentDebugger.trace(duh.getMessage());
      throw new GeneralSecurityException(duh.toString());
    }

    return(copyBlocks());
  }

  /**
   * Fill a single block.
   */
  private void fillBlock(int bufferIx, int mainIx, int previousIx)
    throws GeneralSecurityException
  {
    byte[] label = labels[bufferIx].getBytes();
    System.arraycopy(label,0,
      buffer,(KeyGeneratorBase.MAX_USER_LENGTH
      +KeyGeneratorBase.TIME_FIELD_LENGTH+KeyGeneratorBase.ADDRESS_LENGTH), Math.min(label.length, 4));
    try
    {
      digest.digestInit();
      digest.digestUpdate(buffer, 0, buffer.length);
      byte[] bytes = digest.digestFinal();
      digest.clearSensitiveData();
      blocks[mainIx].setData(bytes);
      blocks[previousIx].copyIntoData(bytes,
        KeyBlock.BLOCK_SIZE, bufferIx*PART_LENGTH, PART_LENGTH);
    }
    catch (Exception duh)
    {
      AgentDebugger.trace(duh.getMessage());
      throw new GeneralSecurityException(duh.getMessage());
    }
  }

}
