/*
 * Outbound request built from an AgentSessionCache. It is encoded into an AuthEnvelope the first
 * time its packet is requested, and its reply handler is created on demand.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.config.AgentSessionCache;

public class AuthMessage extends AuthPacketBase implements AuthRequest {
    private AuthPayload handler;

    public AuthMessage(AuthEnvelope packet) throws AuthException {
        super(packet);
    }

    public AuthMessage(AgentSessionCache config) throws AuthException {
        // MessageHeader stores the first byte as protocol (103), the second as flags (5) and the
        // fourth as type (0). Because the type is 0, encodeMessage skips encryption. The sequence
        // comes from nextSequence.
        super((byte)103, (byte)5, (byte)0, (byte)0, (byte)0, config);
        // Caps the encoded packet at 124 bytes, since encodeMessage sizes the envelope from the
        // buffer limit.
        this.getBuffer().limit(124);
    }

    public AuthEnvelope getPacket() throws AuthException {
        AuthEnvelope pkt = super.getPacket();
        // A null envelope means the message is not yet encoded; later calls reuse the first
        // encoding.
        if (pkt == null) {
            this.encodeMessage();
            pkt = super.getPacket();
        }

        return pkt;
    }

    public AuthPayload getHandler() throws AuthException {
        if (this.handler == null) {
            try {
                // Created once and cached; any failure, including one from DefaultHandler,
                // surfaces as AuthException.
                this.handler = new DefaultHandler(this);
            } catch (Exception e) {
                throw new AuthException(AuthSessionFactory.xorDecode(""), e);
            }
        }

        return this.handler;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(2048);
        buf.append(AuthSessionFactory.xorDecode(""));
        buf.append(super.toString());
        buf.append(AuthSessionFactory.xorDecode("!thqukiun5"));
        if (this.handler != null) {
            buf.append(this.handler.toString());
        } else {
            buf.append(AuthSessionFactory.xorDecode("oomg"));
        }

        buf.append(AuthSessionFactory.xorDecode(""));
        return buf.toString();
    }
}
