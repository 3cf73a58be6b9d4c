/*
 * Frames data without encrypting it. encrypt writes the AbstractCipher header, copies
 * detail[off..souce) after it and stores that byte count in the length slot. decrypt reads the
 * header and copies that many bytes back after the prefix. Any key is ignored, so init and the
 * constructor add nothing.
 */
package com.rsa.ace.techservice.cipher;

import com.rsa.authagent.authapi.AuthSessionFactory;

public class PlainCipher extends AbstractCipher implements CipherEngine {
   private static final int keyLength = 16;

   PlainCipher(byte[] detail) throws CipherException {
   }

   public void init(byte[] detail) throws CipherException {
   }

   public int decrypt(byte[] detail, int off, byte[] outDetail) throws CipherException {
      this.setBuffer(detail);
      int length = this.readHeader(off, outDetail);
      // The payload lands at index off in outDetail, right after the prefix that readHeader
      // copied.
      this.buffer.get(outDetail, off, length);
      return length + off;
   }

   public int encrypt(byte[] detail, int souce, int off, byte[] outDetail) throws CipherException {
      if (souce >= 0 && off >= 0 && souce - off >= 0) {
         this.setBuffer(outDetail);
         this.writeHeader(detail, off);
         this.buffer.put(detail, off, souce - off);
         // The stored length counts payload bytes only. For example, 20 bytes store 20, and the
         // result is off+8+20.
         this.writeLength(souce - off);
         return this.buffer.position();
      } else {
         throw new CipherException(AuthSessionFactory.xorDecode(""));
      }
   }

   public byte getType() {
      return 1;
   }
}
