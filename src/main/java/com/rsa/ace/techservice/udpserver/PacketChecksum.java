/*
 * Holds the 8-byte checksum block that trails a message and the 32-bit CRC after it, 12 bytes in
 * all. A block comes from a given array or from random bytes, or is read together with its CRC
 * from a buffer. writeTo emits the 8 bytes, and computeCrc runs a table-driven CRC over a byte
 * range and stores the result for getCrc.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.ace.techservice.util.RandomSource;
import com.rsa.ace.techservice.util.HexUtil;
import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;

public class PacketChecksum {
    private static final int[] CRC_TABLE = new int[256];
    private static final int CRC_POLYNOMIAL = 0x04C11DB7;
    private static final int CRC_INIT = -1;
    private static final int CRC_XOR_OUT = -1;

    static {
        for (int n = 0; n < 256; n++) {
            int c = n << 24;
            for (int k = 0; k < 8; k++) {
                c = (c & 0x80000000) != 0 ? (c << 1) ^ CRC_POLYNOMIAL : c << 1;
            }
            CRC_TABLE[n] = c;
        }
    }

    private byte[] checksumBytes;
    private int crc;

    /**
     * A null array is allowed and leaves no block, which makes writeTo return false and computeCrc
     * return the stored CRC unchanged; a non-null array must be exactly 8 bytes.
     */
    public PacketChecksum(byte[] csum) throws AuthException {
        if (csum != null) {
            if (csum.length != 8) {
                throw new AuthException(new StringBuffer(AuthSessionFactory.xorDecode("")).
                                        append(csum.length).toString());
            }
            checksumBytes = csum;
        }
    }

    public PacketChecksum(ByteBuffer in) throws AuthException {
        // Reuses the length check with a fresh 8-byte array, then reads the 8 checksum bytes and
        // the following int CRC, consuming 12 bytes.
        this(new byte[8]);
        try {
            in.get(checksumBytes);
            crc = in.getInt();
        }
        catch (Exception e) {
            throw new AuthException(new StringBuffer(AuthSessionFactory.xorDecode("")).
                                    append(e.toString()).toString());
        }
    }

    public PacketChecksum() throws AuthException {
        checksumBytes = new byte[8];
        try {
            checksumBytes = RandomSource.getInstance().fillRandom(checksumBytes, 0, 8);
        }
        catch (Exception e) {
            throw new AuthException(new StringBuffer(AuthSessionFactory.xorDecode("")).
                                    append(e.toString()).toString());
        }
    }

    public byte[] getData() {
        return checksumBytes;
    }

    public int getCrc() {
        return crc;
    }

    public boolean writeTo(ByteBuffer out) throws AuthException {
        if (checksumBytes != null) {
            try {
                out.put(checksumBytes);
            }
            catch (Exception e) {
                throw new AuthException(AuthSessionFactory.xorDecode(""), e);
            }
            return true;
        }
        return false;
    }

    public int computeCrc(byte[] data, int pos, int len) {
        if (checksumBytes != null) {
            // table-driven CRC, most significant bit first
            int i = -1;
            for (int j = 0; j < len; j++) {
                i = (i << 8) ^
                    CRC_TABLE[(i >>> 24 ^ data[j + pos]) & 255];
            }

            // The register starts at all ones and the result is inverted, so an empty range gives
            // ~(-1) = 0.
            crc = ~i;
        }
        return crc;
    }

    public int getLength() {
        return 12;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer(0x800);
        buffer.append(AuthSessionFactory.xorDecode(""));
        buffer.append(HexUtil.toHex(checksumBytes));
        buffer.append(AuthSessionFactory.xorDecode(""));
        buffer.append(crc);
        buffer.append(AuthSessionFactory.xorDecode(""));
        return buffer.toString();
    }
}
