/*
 * Decodes an address-table record from the raw record's buffer. It reads an 8-byte header and an
 * int table id, then exactly 11 NodeEntry structures in sequence, for 8 + 4 + 11 * 20 = 232 bytes
 * in all. A failed address conversion surfaces as UnknownHostException to the caller.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class NodeTable
{

    public static final int ENTRY_COUNT = 11;

    private RawRecord rawRecord;
    private byte[] header;
    private int tableId;
    private NodeEntry[] nodes = new NodeEntry[ENTRY_COUNT];

    public NodeTable(RawRecord rec) throws UnknownHostException
    {
        this.rawRecord = rec;
        header = new byte[8];
        ByteBuffer buffer = rec.getBuffer();
        buffer.get(header);
        tableId = buffer.getInt();

        for (int i = 0; i < ENTRY_COUNT; i++)
        {

            // Each NodeEntry advances the same buffer by 20 bytes, so the order of the entries
            // matches the wire order.
            nodes[i] = new NodeEntry(buffer);
        }
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer(2048);
        buf.append(AuthSessionFactory.xorDecode(""));
        buf.append(AuthSessionFactory.xorDecode(""));
        buf.append(tableId);
        for (int i = 0; i < ENTRY_COUNT; i++)
        {

            buf.append(nodes[i]);
        }
        buf.append(AuthSessionFactory.xorDecode(""));
        return buf.toString();
    }

    /**
     * Returns the internal array rather than a copy.
     */
    public NodeEntry[] getNodes()
    {
        return nodes;
    }

    public int getTableId()
    {
        return tableId;
    }
}
