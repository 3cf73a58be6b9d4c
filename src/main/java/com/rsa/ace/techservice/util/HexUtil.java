/*
 * Renders byte arrays as text for logs: a multi-line dump with row labels and hex and character
 * columns, a plain run of hex pairs, and address formatting. The overloads funnel into hexDump or
 * hexString with offset zero and the array length, and a null array yields a fixed marker text or,
 * for the print methods, nothing.
 */
package com.rsa.ace.techservice.util;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.io.PrintStream;
import java.text.DecimalFormat;

public class HexUtil {

  public static final int GROUP_SIZE = 4;

  /**
   * Returns a hex dump string(s) of the byte array, ten bytes per line.
   */
  public static String hexDump (byte[] data, int offset, int length) {
    StringBuffer buf = new StringBuffer(1024);
    int lines = 0;
    // Formats the row labels, both the relative count and, when offset is nonzero, the absolute
    // index.
    DecimalFormat df = new DecimalFormat(AuthSessionFactory.xorDecode("1234"));
    if (data != null) {
      for (int count = 0; count < length; count++) {
        int pos = offset + count;
        // A length running past the array end is cut short here with a marker; for example 5
        // bytes, offset 3, length 4 dumps indexes 3 and 4 only.
        if (pos >= data.length) {
          buf.append(AuthSessionFactory.xorDecode(""));
          break;
        }
        // Every tenth byte opens a new row; with offset 5 the row at count 10 is labeled 10 and
        // also shows the absolute position 15.
        if (count % 10 == 0) {
              buf.append(AuthSessionFactory.xorDecode("") + df.format(count));
          if (offset != 0) {
            buf.append(AuthSessionFactory.xorDecode("")
                       + df.format(pos) + AuthSessionFactory.xorDecode(""));
          }
          buf.append(AuthSessionFactory.xorDecode(""));
          lines++;
        }
        // Masking with 0xFF turns a negative byte such as -1 into 255, giving ff rather than a
        // sign-extended value.
        String val = Integer
            .toHexString(data[pos] & 0xFF);
        // Single-digit values such as 0x0a get a padding string first, so they line up with
        // two-digit ones.
        if (val.length() == 1) {
              buf.append(AuthSessionFactory.xorDecode(""));
        }
        buf.append(val);
        buf.append(AuthSessionFactory.xorDecode(""));
        // Control characters are replaced by a fixed text instead of being printed raw.
        if (Character.isISOControl((char) data[pos])) {
          buf.append(AuthSessionFactory.xorDecode(""));
        } else {
          buf.append((char) data[pos]);
        }
        buf.append(AuthSessionFactory.xorDecode(""));
      }
    } else {
      buf.append(AuthSessionFactory.xorDecode(""));
    }
    return buf.toString();
  }

  /**
   * Returns a simple hex dump of one line of consecutive bytes with no text
   * formatting.
   */
  public static String hexString (byte[] data, int offset, int length) {
    StringBuffer buf = new StringBuffer(1024);
    if (data != null) {
      // Same bounds handling as hexDump, but with no labels, separators or character column.
      for (int count = 0; count < length; count++) {
        int pos = offset + count;
        if (pos >= data.length) {
          buf.append(AuthSessionFactory.xorDecode(""));
          break;
        }
        String val = Integer
            .toHexString(data[pos] & 0xFF);
        if (val.length() == 1) {
          buf.append(AuthSessionFactory.xorDecode(""));
        }
        buf.append(val);
      }
    } else {
      buf.append(AuthSessionFactory.xorDecode(""));
    }
    return buf.toString();
  }

  public static String toHex (byte[] data) {
    // A null array becomes length 0, and hexString then writes its null marker.
    return hexString(data, 0, data != null ? data.length : 0);
  }

  public static String hexDump (byte[] data, int length) {
    return hexDump(data, 0, length);
  }

  public static String toHexString (byte[] data) {
    if (data == null) {
      return new String(AuthSessionFactory.xorDecode(""));
    }
    return hexDump(data, data != null ? data.length : 0);
  }

  /**
   * Formats a 4-byte address as decimal octets; other lengths are dumped
   * in hex.
   */
  public static String formatIp (byte[] addr) {
    StringBuffer buf = new StringBuffer(1024);
    if (addr == null) {
      buf.append(AuthSessionFactory.xorDecode(""));
    } else if (addr.length != 4) {
      buf.append(AuthSessionFactory.xorDecode(""));
      buf.append(toHexString(addr));
      buf.append(AuthSessionFactory.xorDecode(""));
    } else {
      // Each octet is masked to 0..255, so the byte -64 prints as 192.
      buf.append(Integer.toString(addr[0] & 0xFF));
      for (int count = 1; count < addr.length; count++) {
        buf.append(AuthSessionFactory.xorDecode(""));
        buf.append(Integer.toString(addr[count] & 0xFF));
      }
    }
    return buf.toString();
  }

  /**
   * Prints a formatted hexdump of a byte array.
   */
  public static void printHexDump (PrintStream out, String label, byte[] data,
      int offset, int length) {
    // A missing stream, label or array makes the call a silent no-op.
    if (out == null || label == null || data == null) {
      return;
    }
    out.println(label + AuthSessionFactory.xorDecode("") + length + AuthSessionFactory.xorDecode("")
        + hexDump(data, offset, length));
  }

  /**
   * Prints a formatted hexdump of a byte array.
   */
  public static void printHexDump (PrintStream out, String label, byte[] data,
      int length) {
    printHexDump(out, label, data, 0, length);
  }

  /**
   * Prints a formatted hexdump of a byte array.
   */
  public static void printHexDump (PrintStream out, String label, byte[] data) {
    if (data == null) {
      return;
    }
    printHexDump(out, label, data, data != null ? data.length : 0);
  }

}
