/*
 * Holds four int registers read in sequence from a buffer, 16 bytes in the buffer's byte order,
 * and reports them by index or as hex text.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;

public class StatusRegisters
{
    public static final int COUNT = 4;
    private int[] values = new int[4];

    public StatusRegisters()
    {
    }

    public StatusRegisters(ByteBuffer in) throws AuthException
    {
        readFrom(in);
    }

    /**
     * If the buffer runs short, the registers read before the failure keep their new values and
     * the rest keep their old ones.
     */
    public void readFrom(ByteBuffer in) throws AuthException
    {
        try
        {
            for (int i = 0; i < 4; i++)
            {
                values[i] = in.getInt();
            }
        }
        catch (Exception e)
        {
            throw new AuthException(AuthSessionFactory.xorDecode(""), e);
        }
    }

    public int getValue(int i)
    {
        // An index outside 0 to 3 yields 0, which cannot be told apart from a stored zero.
        if (i >= 0 && i < 4)
        {
            return values[i];
        }
        return 0;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer(0x800);
        buffer.append(AuthSessionFactory.xorDecode(""));
        for (int i = 0; i < 4; i++)
        {
            buffer.append(new StringBuffer().append(AuthSessionFactory.xorDecode("")).
                          append(Integer.toString(i)).append(AuthSessionFactory.xorDecode(""))
                          .toString());
            buffer.append(Integer.toHexString(values[i]));
        }
        buffer.append(AuthSessionFactory.xorDecode(""));
        return buffer.toString();
    }
}
