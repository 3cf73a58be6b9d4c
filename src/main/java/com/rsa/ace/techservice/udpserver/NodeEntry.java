/*
 * Parses one 20-byte address entry from a shared buffer. It reads a 4-byte primary IPv4 address, a
 * flag byte wrapped in AddressFlags, mode, priority and weight bytes, then three 4-byte secondary
 * addresses. Each read advances the caller's buffer, so entries can be read back to back.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class NodeEntry
{

    public static final int ADDRESS_COUNT = 3;

    private InetAddress primaryAddress;
    private AddressFlags flags;
    private byte mode;
    private byte priority;
    private byte weight;
    /**
     * A slot stays null when its four bytes are all zero.
     */
    private InetAddress[] secondaryAddresses = new InetAddress[ADDRESS_COUNT];


    public NodeEntry(ByteBuffer buffer) throws UnknownHostException
    {
        byte[] addrBuf = new byte[4];
        buffer.get(addrBuf);
        // getByAddress with a 4-byte array builds an IPv4 address without a name lookup.
        primaryAddress = InetAddress.getByAddress(addrBuf);
        flags = new AddressFlags(buffer.get());
        mode = buffer.get();
        priority = buffer.get();
        weight = buffer.get();
        for (int i = 0; i < ADDRESS_COUNT; i++)
        {

            buffer.get(addrBuf);
            // an all-zero address marks an empty slot
            if (addrBuf[0] != 0 || addrBuf[1] != 0 || addrBuf[2] != 0 || addrBuf[3] != 0)
            {

                // Only non-zero slots are turned into addresses.
                secondaryAddresses[i] = InetAddress.getByAddress(addrBuf);
            }
        }
    }

    /**
     * Priority and weight are left out of the text.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer(2048);
        buf.append(AuthSessionFactory.xorDecode(""));
        buf.append(AuthSessionFactory.xorDecode(""));
        buf.append(primaryAddress);
        buf.append(AuthSessionFactory.xorDecode(""));
        buf.append(flags);
        buf.append(AuthSessionFactory.xorDecode(""));
        buf.append(mode);
        for (int i = 0; i < ADDRESS_COUNT; i++)
        {

            buf.append(AuthSessionFactory.xorDecode("") + i + AuthSessionFactory.xorDecode(""));
            buf.append(secondaryAddresses[i]);
        }
        buf.append(AuthSessionFactory.xorDecode(""));
        return buf.toString();
    }

    public InetAddress getPrimaryAddress()
    {
        return primaryAddress;
    }

    public InetAddress[] getSecondaryAddresses()
    {
        // Returns the internal array, including any null slots.
        return secondaryAddresses;
    }

    public AddressFlags getFlags()
    {
        return flags;
    }

    public byte getMode()
    {
        return mode;
    }
}
