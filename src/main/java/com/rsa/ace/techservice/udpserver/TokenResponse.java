/*
 * Builds an outgoing token response tied to an agent session and the payload being answered,
 * reusing that payload's sequence number. The constructor makes sure there is a key, taking key
 * bytes 2 from the session if none is set. The body is encoded on the first getPacket call, and
 * getHandler returns the answered payload.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;
import java.util.Calendar;

public class TokenResponse extends BaseSession implements AuthRequest {
    private AuthPayload session;
    private AgentSession factory;
    private byte[] nonce = new byte[16];

    public TokenResponse(AuthEnvelope dgpkt) throws AuthException {
        super(dgpkt);
    }

    public TokenResponse(String req, AgentSession bop, AuthPayload cop) throws
        AuthException {

        super(BaseSession.PacketCode.TOKEN_RESPONSE,
              cop.getHeader().getSequence(), bop.getConfig());

        System.arraycopy(req.getBytes(), 0, nonce, 0,
                         16 > req.getBytes().length ? req.getBytes().length :
                         16);
        factory = bop;
        session = cop;
        // Only a message that has no key yet takes the session's key bytes 2 here.
        if (hasKey()) {
        }
        else {
            setKey(factory.getKeyBytes(2));
        }

    }

    protected void encodeMessage() throws AuthException {
        ByteBuffer buffer = getBuffer();
        buffer.position(0);
        getHeader().writeTo(buffer);
        try {
            buffer.put(nonce, 0, nonce.length);
            buffer.put(new byte[4]);
            // With a key, the answered payload's 8-byte checksum block is written twice; without
            // one, the session's key bytes 2 take that place.
            if (hasKey()) {
                buffer.put(session.getChecksum().getData());
                buffer.put(session.getChecksum().getData());
            }
            else {
                buffer.put(factory.getKeyBytes(2));
            }
            // Writes the timestamp as seconds since the epoch, then the current millisecond scaled
            // to microseconds.
            Calendar c = Calendar.getInstance();
            buffer.putInt((int) (c.getTimeInMillis() / 1000));
            buffer.putInt(c.get(Calendar.MILLISECOND) * 1000);

        }
        catch (Exception e) {
            throw new AuthException(AuthSessionFactory.xorDecode(""), e);
        }
        super.encodeMessage();
    }

    public AuthEnvelope getPacket() throws AuthException {
        AuthEnvelope dpkt = super.getPacket();
        if (dpkt == null) { // body not written yet
            encodeMessage();
            dpkt = super.getPacket();
        }
        return dpkt;
    }

    public AuthPayload getHandler() {
        return session;
    }
}
