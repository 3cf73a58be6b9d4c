/*
 * Contract for reply handlers. MessageDispatcher constructs one per reply, calls parse, and then
 * reads getStatus to decide whether a more specific handler must parse the same reply again. The
 * remaining members give access to the parsed header, checksum and packet.
 */
package com.rsa.ace.techservice.udpserver;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;

public abstract interface AuthPayload
{
    public abstract int getStatus();

    public abstract void build()
            throws AuthException;

    public abstract DatagramPacket getPacket()
            throws AuthException;

    public abstract void parse()
            throws AuthException;

    public abstract byte getCode();

    public abstract MessageHeader getHeader();

    public abstract PacketChecksum getChecksum();

    public abstract int getBodySize();

    public abstract byte getType();

    public abstract ByteBuffer receive()
            throws AuthException;

    public abstract void writeTo(ByteBuffer buffer)
            throws AuthException;

    public abstract String toString();
}
