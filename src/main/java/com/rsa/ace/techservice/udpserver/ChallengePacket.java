package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;
import java.util.Calendar;

public class ChallengePacket extends BaseSession implements AuthRequest {
  private AgentSession    context;
  private AuthPayload          realm;

  private byte[]           key           = new byte[16]; // holds at most the first 16 bytes of the name

  /**
   * Builds a message from scratch for the given name, session and payload.
   * 
   * @param name
   *          the name written into the message body
   * @param source
   *          the session that supplies the authenticator
   * @param message
   *          the payload that supplies the sequence
   * @exception AuthException
   *              if the message cannot be set up
   */
  public ChallengePacket(String name, AgentSession source, AuthPayload message) throws AuthException {
    super(PacketCode.CHALLENGE, // Code
        message.getHeader().getSequence(), // Sequence
        source.getConfig());                                                             // Authenticator
    byte[] randomName = name.getBytes();
    System.arraycopy(randomName, 0, key, 0, 16 > randomName.length ? randomName.length : 16);
    context = source;
    realm = message;
    if (!hasKey()) {
      setActiveKey(context.getKeyBytes(2));
    }
  }

  /**
   * ChallengePacket constructor that reconstitutes the message from a UDP
   * datagram
   * 
   * @param udpRequest
   *          the UDP packet received from the client.
   * @exception AuthException
   *              if the incoming message cannot be read.
   */
  public ChallengePacket(AuthEnvelope udpRequest) throws AuthException {
    super(udpRequest);
  }

  protected void encodeMessage() throws AuthException {
    ByteBuffer datagram = getBuffer();

    datagram.position(0);

    getHeader().writeTo(datagram);
    try {
      // Write the name
      datagram.put(key, 0, key.length);

      // A reply carries the payload key twice, otherwise the session bytes are written
      if (hasKey()) {
        datagram.put(realm.getChecksum().getData());
        datagram.put(realm.getChecksum().getData());
      } else {
        datagram.put(context.getKeyBytes(2));
      }

      Calendar cal = Calendar.getInstance();
      datagram.putInt((int) (cal.getTimeInMillis() / 1000));
      int micro = cal.get(Calendar.MILLISECOND) * 1000;
      datagram.putInt(micro);

      // Fill the reserved bytes with 0x0
      byte[] reserved = new byte[4];
      datagram.put(reserved);

    } catch (Exception e) {
      throw new AuthException(AuthSessionFactory.xorDecode(""), e);
    }

    super.encodeMessage();
  }

  /**
   * Returns the encoded packet, filling the buffer first if it has not
   * been encoded yet.
   */
  public AuthEnvelope getPacket() throws AuthException {
    AuthEnvelope result = super.getPacket();

    if (result == null) {
      encodeMessage();
      result = super.getPacket();
    }

    return result;
  }

  public AuthPayload getHandler() {
    return realm;
  }

}
