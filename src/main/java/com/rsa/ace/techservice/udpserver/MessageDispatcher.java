/*
 * Turns a reply envelope into a parsed AuthPayload in two stages. First, a handler class is chosen
 * by the protocol byte of the request's header and parsed. Then its status may cause a more
 * specific handler to re-parse the same reply. For some outcomes, postProcess updates the session
 * secret from the handler's nonce.
 */
package com.rsa.ace.techservice.udpserver;

public final class MessageDispatcher implements MessageFactory {
    public MessageDispatcher() {
    }

    public AuthPayload createHandler(AuthEnvelope replyPacket, AuthRequest req) throws AuthException {
        byte[] udpBuffer = replyPacket.getData();
        // Bytes 0 and 1 of the reply are used only to build the exception for unhandled protocols.
        byte replyCode = udpBuffer[0];
        byte replyStatus = udpBuffer[1];
        Object payload;
        // Dispatch uses the request's protocol, not the reply's; protocol 100 and any unlisted
        // protocol throw.
        switch (req.getHeader().getProtocol()) {
            case 91:
                payload = new IdHandler(replyPacket, req);
                break;
            case 92:
            case 93:
                payload = new ChallengeResponse(replyPacket, req);
                break;
            case 96:
                payload = new NamedUdpMessage(replyPacket, req);
                break;
            case 97:
            case 98:
                payload = new ChallengeResponse(replyPacket, req);
                break;
            case 99:
                payload = new NamedUdpMessage(replyPacket, req);
                break;
            case 100:
            default:
                throw new AuthException(replyCode, replyStatus);
            case 101:
                payload = new NamedUdpMessage(replyPacket, req);
                break;
            case 103:
                payload = new IdHandler(replyPacket, req);
        }

        ((AuthPayload) payload).parse();
        // Statuses 0, 6 and 25 post-process the first handler. Statuses 2 and 5 replace it and
        // post-process the replacement. Status 1 replaces it without post-processing. Any other
        // status returns the first handler as is.
        switch (((AuthPayload) payload).getStatus()) {
            case 0:
                this.postProcess(req, (AuthPayload) payload);
                break;
            case 1:
                // Example: a protocol 92 request whose ChallengeResponse parses status 1 returns a
                // ByteFieldsPacket and leaves the secret unchanged.
                payload = new ByteFieldsPacket(replyPacket, req);
                ((AuthPayload) payload).parse();
                break;
            case 2:
                payload = new NumberedPacket(replyPacket, req);
                ((AuthPayload) payload).parse();
                this.postProcess(req, (AuthPayload) payload);
                break;
            case 3:
            case 4:
            default:
                break;
            case 5:
                payload = new TokenInfoPacket(replyPacket, req);
                ((AuthPayload) payload).parse();
                this.postProcess(req, (AuthPayload) payload);
                break;
            case 6:
            case 25:
                this.postProcess(req, (AuthPayload) payload);
        }

        return (AuthPayload) payload;
    }

    private void postProcess(AuthRequest req, AuthPayload payload) {
        // Only protocol 92 requests whose AgentSession state is nonzero update the secret. In that
        // case the request must be an AgentSession and the payload a UdpMessage, otherwise the
        // casts throw ClassCastException.
        if (req.getHeader().getProtocol() == 92) {
            if (((AgentSession) req).getState() != 0) {
                req.getConfig().updateSecret(((UdpMessage) payload).getNonce());
            }

        }
    }
}
