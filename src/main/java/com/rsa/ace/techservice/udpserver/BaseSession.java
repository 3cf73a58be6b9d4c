/*
 * Common base for outgoing sessions: its public constructors pick a sequence number and type and
 * funnel into one private constructor that fixes the remaining header bytes. After construction, a
 * session with no key is forced to type 2, and a PacketChecksum extension is attached. PacketCode
 * supplies the fixed set of packet code bytes.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.config.AgentSessionCache;

public abstract class BaseSession extends AuthPacketBase implements
        AuthRequest
{

    /**
     * Type used by the sequence-based constructor; it is static and not final, so it is shared by
     * all instances.
     */
    protected static byte DEFAULT_TYPE = 0;

    public BaseSession(AuthEnvelope replyEnvelope) throws AuthException
    {
        super(replyEnvelope);
    }


    /**
     * Draws a fresh sequence number from AuthPacketBase for each new session.
     */
    public BaseSession(PacketCode code, byte type, AgentSessionCache cache)
            throws AuthException
    {
        this(code, AuthPacketBase.nextSequence(), type, cache);
    }

    public BaseSession(PacketCode code, short sequence, AgentSessionCache cache)
            throws AuthException
    {
        this(code, sequence, DEFAULT_TYPE, cache);
    }

    private BaseSession(PacketCode code, short sequence, byte type, AgentSessionCache cache)
            throws AuthException
    {
        super(code.getCode(), (byte) 5, sequence,
                (byte) 3,
                (byte) 0, type, cache);
        // Without a key, the type becomes 2 regardless of the type the caller passed.
        if (!hasKey())
            setType((byte) 2);

        
        setExtension(new PacketChecksum());
    }

    /**
     * Its private constructor limits instances to the five constants, so codes can be compared by
     * identity.
     */
    public static class PacketCode
    {

        public static final PacketCode AGENT_SESSION = new PacketCode((byte) 92);
        public static final PacketCode CHALLENGE = new PacketCode((byte) 98);
        public static final PacketCode TOKEN_RESPONSE = new PacketCode((byte) 97);
        public static final PacketCode SECURE_REQUEST = new PacketCode((byte) 91);
        public static final PacketCode ADDRESSED_SESSION = new PacketCode((byte) 93);

        private byte code;

        private PacketCode(byte code)
        {
            this.code = code;
        }


        public byte getCode()
        {
            return code;
        }
    }
}
