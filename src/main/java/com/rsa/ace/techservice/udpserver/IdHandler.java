/*
 * Reply handler that, for statuses 10 and 27, reads a session value after the base parse and
 * stores it as the current time in seconds on the agent configuration.
 */
package com.rsa.ace.techservice.udpserver;

public class IdHandler extends UdpMessage implements AuthPayload {
    private int sessionId;

    public IdHandler(AuthRequest req) throws AuthException {
        super(req);
    }

    public IdHandler(AuthEnvelope packet, AuthRequest req) throws AuthException {
        super(packet, req);
        // Absolute put at index 4, the type byte in MessageHeader's layout; it does not move the
        // position.
        this.getBuffer().put(4, (byte) 0);
    }

    public void parse() throws AuthException {
        try {
            super.parse();
            switch (this.getStatus()) {
                case 10:
                case 27:
                    // Reads a 4-byte int at wherever super.parse left the position. For other
                    // statuses, sessionId stays 0.
                    this.sessionId = this.getBuffer().getInt();
                    this.getConfig().getConfig().setCurrentTimeSeconds(this.sessionId);
                default:
            }
        } catch (AuthException e) {
            throw e;
        }
    }

    public int getSessionId() {
        return this.sessionId;
    }
}
