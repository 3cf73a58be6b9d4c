/*
 * Writes a small fixed record after the superclass's fields and reports a constant type 2 and
 * status 1. writeTo appends the sequence (4 bytes), two flag bytes, the length (4 bytes) and the
 * flags byte, 11 bytes in all, turning any buffer error into an AuthException.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;

public class PlainAgent extends UdpMessage implements AuthPayload {
  private final static int TRAILER_SIZE = 124;

  private int    sequence;

  private byte           flagA;

  private byte           flagB;

  private int    length        = 8;

  private byte           flags;

  public PlainAgent(AuthRequest udpRequest) throws AuthException {
    super(udpRequest);
  }

  public void writeTo(ByteBuffer buffer) throws AuthException {
    // The superclass bytes come first, so these fields start right after them and must be read
    // back in this order.
    super.writeTo(buffer);
    try {
      buffer.putInt(sequence);
      buffer.put(flagA);
      buffer.put(flagB);
      buffer.putInt(length);
      buffer.put(flags);
    } catch (Exception e) {
      throw new AuthException(AuthSessionFactory.xorDecode(""), e);
    }
  }


  public byte getType() {
    return (byte)2;
  }

  public int getStatus() {
    return 1;
  }

  /**
   * Interleaves fixed label texts with each field, in the same order writeTo uses.
   */
  public String toString() {
    StringBuffer result = new StringBuffer(2048);
    result.append(AuthSessionFactory.xorDecode(""));
    result.append(super.toString());
    result.append(AuthSessionFactory.xorDecode(""));
    result.append(sequence);
    result.append(AuthSessionFactory.xorDecode(""));
    result.append(flagA);
    result.append(AuthSessionFactory.xorDecode(""));
    result.append(flagB);
    result.append(AuthSessionFactory.xorDecode(""));
    result.append(length);
    result.append(AuthSessionFactory.xorDecode(""));
    result.append(flags);
    result.append(AuthSessionFactory.xorDecode(""));
    return result.toString();
  }


}
