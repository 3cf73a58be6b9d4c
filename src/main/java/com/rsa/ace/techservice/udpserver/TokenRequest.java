package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;
import java.util.Calendar;

public class TokenRequest extends BaseMessage {
    private KeySet source;
    private byte type;
    private byte[] nonce = new byte[16];

    public TokenRequest(AuthEnvelope datagrampkt) throws AuthException {
        super(datagrampkt);
    }

    public TokenRequest(String req, KeySet bop, AuthPayload cop) throws
        AuthException {
        super(BaseMessage.MessageType.GAMMA, cop.getHeader().getSessionId(),
              bop.getDestination());

        System.arraycopy(req.getBytes(), 0, nonce, 0,
                         16 > req.length() ? req.length() :
                         16);
        source = bop;
    }

    protected void writeBody() throws AuthException {
        ByteBuffer buffer = getBuffer();
        buffer.position(0);
        getHeader().write(buffer);
        try {
            buffer.put(nonce);
            buffer.put(type);
            buffer.put(new byte[3]);
            buffer.put(source.getKey(2).getBytes());
            Calendar c = Calendar.getInstance();
            buffer.putInt(c.get(Calendar.SECOND));
            buffer.putInt(c.get(Calendar.MILLISECOND) * 1000);
            buffer.position(124);
        }
        catch (Exception e) {
            throw new AuthException(AuthSessionFactory.A_B_C_D(""), e);
        }
        super.writeBody();
    }

    public AuthEnvelope getPacket() throws AuthException {
        AuthEnvelope ap = super.getPacket();
        if (ap == null) { // body not written yet
            writeBody();
            ap = super.getPacket();
        }
        return ap;
    }

    public AuthPayload getNext() throws AuthException {
        return null;
    }

    public byte[] getKeyBytes() {
        return source.getKey(3).getBytes();
    }
}
