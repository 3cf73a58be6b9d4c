/*
 * Wraps a block cipher from the auth-agent cipher factory and protects each message with a
 * one-byte checksum in its last byte. encrypt overwrites the final input byte with the checksum of
 * the bytes before it, encrypts detail[off..souce), and writes the clear prefix followed by the
 * ciphertext. decrypt reverses this and rejects any message whose checksum does not match. It
 * writes no type header, and getOutputSize returns its input unchanged.
 */
package com.rsa.ace.techservice.cipher;

import com.rsa.ace.techservice.util.ByteChecksum;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.ciphers.CipherFactory;
import com.rsa.authagent.authapi.ciphers.BlockCipher;

import java.util.Arrays;

public class PaddedCipher implements CipherEngine {
   /**
    * Field initializers run before the constructor body, so the null check below sees the
    * factory's result.
    */
   private BlockCipher cipher = CipherFactory.create(CipherFactory.TYPE_PRIMARY);

   public PaddedCipher(byte[] detail) throws CipherException {
      if (this.cipher == null) {
         throw new CipherException(AuthSessionFactory.xorDecode(""));
      } else {
         this.init(detail);
      }
   }

   public void init(byte[] detail) throws CipherException {
      this.cipher.setKey(detail);
   }

   public int decrypt(byte[] detail, int off, byte[] outDetail) throws CipherException {
      try {
         // Everything from off to the end of detail is treated as ciphertext.
         int length = detail.length - off;
         byte[] plain = this.cipher.decrypt(detail, off, length);
         int plainLength = plain.length;
         // The last byte carries the checksum of the bytes before it.
         if (!ByteChecksum.verify(plain, 0, plainLength - 1, plain[plainLength - 1])) {
            // The plaintext copy is zero-filled on both the reject path and the success path.
            Arrays.fill(plain, (byte)0);
            throw new CipherException(AuthSessionFactory.xorDecode(""));
         } else {
            System.arraycopy(detail, 0, outDetail, 0, off);
            System.arraycopy(plain, 0, outDetail, off, plainLength);
            Arrays.fill(plain, (byte)0);
            return plainLength + off;
         }
      } catch (Exception e) {
         // The checksum rejection above is caught here too and rewrapped with its message
         // appended.
         throw new CipherException(AuthSessionFactory.xorDecode("") + e.getMessage());
      }
   }

   public int encrypt(byte[] detail, int souce, int off, byte[] outDetail) throws CipherException {
      try {
         // Writes into the caller's input array: detail[souce-1] is replaced by the checksum, so
         // that byte must be reserved. With off=0 and souce=9, the sum of bytes 0..7 goes into
         // byte 8, and all 9 bytes are encrypted.
         detail[souce - 1] = ByteChecksum.sum(detail, off, souce - off - 1);
         byte[] encrypted = this.cipher.encrypt(detail, off, souce - off);
         System.arraycopy(detail, 0, outDetail, 0, off);
         System.arraycopy(encrypted, 0, outDetail, off, encrypted.length);
         return encrypted.length + off;
      } catch (Exception e) {
         throw new CipherException(e.getMessage());
      }
   }

   public byte getType() {
      return 3;
   }

   public int getOutputSize(int detail) {
      return detail;
   }
}
