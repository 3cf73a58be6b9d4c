package com.rsa.ace.techservice.util;

import com.rsa.authagent.authapi.AuthSessionFactory;

public class ByteChecksum {
  
  /**
   * This helper method adds a range of bytes within a byte array and returns the sum.
   * 
   * @param bytes  The byte array to add
   * @param head   The 0-based index of the first element in the array to add
   * @param length The number of elements to add
   * 
   * @return      The sum of the bytes
   * 
   * @throws      IllegalArgumentException if head or length is less than 0
   */
  public final static byte sum(byte[] bytes, int head, int length) {
    if (head < 0 || length < 0) {
      throw new IllegalArgumentException(AuthSessionFactory.xorDecode(""));
    }
    byte result = 0x00;
    int end = head + length;
    if (end < 0) { // on int overflow sum up to the end of the array
      end = bytes.length;
    }
    for (int i = head; i < end; i++) {
      result = (byte)(result + bytes[i]);
    }
    return result;
  }
  
  public static boolean verify(byte[] datagram, int begin, int length, byte protocolChecksum) {
    return protocolChecksum == sum(datagram, begin, length);
  }
  
}
