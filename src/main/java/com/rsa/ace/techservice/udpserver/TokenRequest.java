/*
 * Builds an outgoing token request that reuses the sequence number of a received payload and the
 * config of a keyed request. The body is encoded on the first getPacket call. The request draws
 * key blocks 2 and 3 and the secondary key from the source request.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;
import java.util.Calendar;

public class TokenRequest extends RequestBase {
    private KeyedRequest source;
    private byte type;
    private byte[] nonce = new byte[16];

    public TokenRequest(AuthEnvelope datagrampkt) throws AuthException {
        super(datagrampkt);
    }

    public TokenRequest(String req, KeyedRequest bop, AuthPayload cop) throws
        AuthException {
        super(RequestBase.RequestKind.TOKEN_REQUEST, cop.getHeader().getSequence(),
              bop.getConfig());

        // Copies at most the first 16 bytes of the string's default-charset encoding; a shorter
        // string leaves the remaining nonce bytes zero.
        System.arraycopy(req.getBytes(), 0, nonce, 0,
                         16 > req.getBytes().length ? req.getBytes().length :
                         16);
        source = bop;
    }

    protected void encodeMessage() throws AuthException {
        ByteBuffer buffer = getBuffer();
        buffer.position(0);
        getHeader().writeTo(buffer);
        try {
            buffer.put(nonce);
            buffer.put(type);
            buffer.put(new byte[3]);
            buffer.put(source.getKeyBlock(2).getData());
            Calendar c = Calendar.getInstance();
            // Writes whole seconds since the epoch as an int, then the millisecond field scaled to
            // microseconds; for example, 250 ms becomes 250000.
            buffer.putInt((int) (c.getTimeInMillis() / 1000));
            buffer.putInt(c.get(Calendar.MILLISECOND) * 1000);
            // Jumps to byte 124, so the body ends at the same offset whatever length the key block
            // data has.
            buffer.position(124);
        }
        catch (Exception e) {
            throw new AuthException(AuthSessionFactory.xorDecode(""), e);
        }
        super.encodeMessage();
    }

    public AuthEnvelope getPacket() throws AuthException {
        AuthEnvelope ap = super.getPacket();
        if (ap == null) { // body not written yet
            encodeMessage();
            ap = super.getPacket();
        }
        return ap;
    }

    public AuthPayload getHandler() throws AuthException {
        return null;
    }

    public byte[] getSecondaryKey() {
        return source.getSecondaryKey();
    }

    public byte[] getPayload() {
        return source.getKeyBlock(3).getData();
    }
}
