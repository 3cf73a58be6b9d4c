/*
 * Builds an auth-header request and lays its body out in the buffer only when the packet is first
 * requested. The body is the header, a 16-byte name field, key block 2 of the keyed request, the
 * current time as seconds and microseconds, and 4 zero bytes; the superclass then finishes
 * encoding.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;
import java.util.Calendar;

public class AuthHeaderPacket extends RequestBase {
  private KeyedRequest    authSource;

  private byte[]    nameBytes          = new byte[16]; // holds at most the first 16 bytes of the name

  public AuthHeaderPacket(String name, KeyedRequest authSource, AuthPayload env) throws AuthException {
    super(RequestKind.AUTH_HEADER, env.getHeader().getSequence(), authSource.getConfig());

    // Copies min(length, 16) bytes of the name in the default charset, so a 5-byte name leaves
    // bytes 5 to 15 zero.
    System.arraycopy(name.getBytes(), 0, nameBytes, 0, 16 > name.getBytes().length ? name.getBytes().length : 16);

    this.authSource = authSource;
  }

  public AuthHeaderPacket(AuthEnvelope udpRequest) throws AuthException {
    super(udpRequest);
  }

  protected void encodeMessage() throws AuthException {
    ByteBuffer datagram = getBuffer();

    datagram.position(0);

    getHeader().writeTo(datagram);

    try {
      /**
       * Write this packet's specific body
       */
      datagram.put(nameBytes);

      datagram.put(authSource.getKeyBlock(2).getData());

      /**
       * Current time as seconds and microseconds
       */
      Calendar cal = Calendar.getInstance();
      datagram.putInt((int) (cal.getTimeInMillis() / 1000));
      // Only millisecond precision is available, so 437 ms becomes 437000 microseconds.
      int micro = cal.get(Calendar.MILLISECOND) * 1000;
      datagram.putInt(micro);

      // Fill the reserved bytes with 0x0
      byte[] reserved = new byte[4];
      datagram.put(reserved);

      // The position is forced to 124 whatever the fields above took.
      datagram.position(124);

    } catch (Exception e) {
      throw new AuthException(AuthSessionFactory.xorDecode(""), e);
    }

    super.encodeMessage();

  }

  public AuthEnvelope getPacket() throws AuthException {
    AuthEnvelope result = super.getPacket();

    // A null packet means nothing has been encoded yet, so the buffer is filled once and then read
    // again.
    if (result == null) {
      encodeMessage();
      result = super.getPacket();
    }

    return result;
  }

  public AuthPayload getHandler() throws AuthException {
    return null;
  }

  public byte[] getSecondaryKey() {
    return authSource.getSecondaryKey();
  }

  public byte[] getPayload() {
    return authSource.getKeyBlock(3).getData();
  }

}
