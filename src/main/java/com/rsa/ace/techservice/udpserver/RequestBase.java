/*
 * Abstract base for request packets. The constructors pass the kind's code, along with fixed
 * header bytes 5, 1 and 0x80, to AuthPacketBase and cap the packet buffer at 0x7C bytes. The flags
 * constructor draws a fresh sequence number from nextSequence, while the sequence constructor uses
 * flags 0. Both end in one private constructor. RequestKind is a closed set of four request codes.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.config.AgentSessionCache;

public abstract class RequestBase extends AuthPacketBase implements AuthRequest {
    
    //extended attributes

    protected int sessionId;
    public RequestBase(AuthEnvelope env) throws AuthException {
        super(env);
    }

    public RequestBase(RequestBase.RequestKind kind, byte flags, AgentSessionCache cache) throws AuthException {
        this(kind, AuthPacketBase.nextSequence(), flags, cache);
    }

    public RequestBase(RequestBase.RequestKind kind, short sequence, AgentSessionCache cache) throws AuthException {
        this(kind, sequence, (byte) 0, cache);
    }

    private RequestBase(RequestBase.RequestKind kind, short sequence, byte flags, AgentSessionCache cache) throws AuthException {
        super(kind.getCode(), (byte) 5, sequence, (byte) 1, (byte) 0x80, flags, cache);
        // Caps the buffer at 0x7C = 124 bytes. Writing past this limit makes ByteBuffer throw
        // BufferOverflowException.
        getBuffer().limit(0x7C);
    }

    /** Implementation of Object.toString()
     * Returns contents of translated data.
     */
    public String toString() {
        StringBuffer val = new StringBuffer(2048);
        val.append(AuthSessionFactory.xorDecode("")).append(super.toString());
        val.append(AuthSessionFactory.xorDecode(""));
        return val.toString();     
    }
    
    public static class RequestKind {
        
        /**
         * The codes are 96 through 99, one per kind. The private constructor means no other kinds
         * can be created.
         */
        public static final RequestKind KEYED_REQUEST = new RequestKind((byte) 96), AUTH_HEADER = new RequestKind((byte) 98), TOKEN_REQUEST = new RequestKind((byte) 97),
                ADDRESSED_REQUEST = new RequestKind((byte) 99);
    
        private byte code;
        
        private RequestKind(byte code) {
            this.code = code;
        }
    
        public byte getCode() {
            return code;
        }
    }

} // class
