/*
 * Computes a two-pass keyed digest in HMAC style. setKey hashes the key, takes the first 16 hash
 * bytes into 64-byte pads, and XORs them with fixed constants to make an inner and an outer pad.
 * compute digests the inner pad plus the message, then digests the outer pad plus that result,
 * giving 20 bytes. verify recomputes that value and compares a prefix of it with bytes stored
 * elsewhere. setKey must run before compute, since compute reads the pads it fills.
 */
package com.rsa.ace.techservice.cipher;

import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.jsafe.JSAFE_MessageDigest;

import java.util.Arrays;

public class Hmac {
   private static final byte[] emptySuffix = new byte[0];
   private static final String placeholderText7 = "";
   private static final String placeholderText8 = "";
   private byte[] innerPad = new byte[64];
   private byte[] outerPad = new byte[64];
   private static final int blockSize = 64;
   private static final int keyLength = 16;
   private static final int hashLength = 32;
   private static final int macLength = 20;
   private JSAFE_MessageDigest digest;

   Hmac() throws CipherException {
      try {
         this.digest = JSAFE_MessageDigest.getInstance(AuthSessionFactory.xorDecode(""),
                 AuthSessionFactory.xorDecode(""));
      } catch (Exception e) {
         throw new CipherException(e.toString());
      }
   }

   // Derives the inner and outer pads from a hash of the key.
   public void setKey(byte[] detail) throws CipherException {
      int length = detail.length + emptySuffix.length;
      // The array is at least 16 bytes so the 16-byte hash copy fits even for a short key. For
      // example, an 8-byte key gets a 16-byte array, but only its first 8 bytes are digested.
      byte[] salted = new byte[Math.max(length, 16)];
      System.arraycopy(detail, 0, salted, 0, detail.length);
      System.arraycopy(emptySuffix, 0, salted, detail.length, emptySuffix.length);

      try {
         this.digest.digestInit();
         this.digest.digestUpdate(salted, 0, length);
         byte[] hash = this.digest.digestFinal();
         // Only the first 16 hash bytes become key material, and they overwrite the start of
         // salted.
         System.arraycopy(hash, 0, salted, 0, 16);
      } catch (Exception e) {
         throw new CipherException(e.toString());
      }

      Arrays.fill(this.innerPad, (byte)0);
      Arrays.fill(this.outerPad, (byte)0);
      System.arraycopy(salted, 0, this.innerPad, 0, 16);
      System.arraycopy(salted, 0, this.outerPad, 0, 16);

      // 54 is 0x36 and 92 is 0x5C. The XOR covers all 64 bytes, so bytes 16..63, which were
      // zero-filled, end up as the bare constants.
      for(int index = 0; index < 64; ++index) {
         this.innerPad[index] = (byte)(this.innerPad[index] ^ 54);
         this.outerPad[index] = (byte)(this.outerPad[index] ^ 92);
      }
   }

   public byte[] compute(byte[] detail, int off) throws CipherException {
      byte[] mac = new byte[20];

      try {
         this.digest.digestInit();
         this.digest.digestUpdate(this.innerPad, 0, this.innerPad.length);
         this.digest.digestUpdate(detail, 0, off);
         // The inner digest is written into mac and then fed to the outer pass, so one 20-byte
         // array holds both results in turn.
         this.digest.digestFinal(mac, 0);
         this.digest.digestInit();
         this.digest.digestUpdate(this.outerPad, 0, this.outerPad.length);
         this.digest.digestUpdate(mac, 0, mac.length);
         int written = this.digest.digestFinal(mac, 0);
         // A final digest shorter than 20 bytes is treated as failure.
         if (written < 20) {
            throw new CipherException(AuthSessionFactory.xorDecode(""));
         } else {
            return mac;
         }
      } catch (Exception e) {
         throw new CipherException(e.toString());
      }
   }

   /**
    * Compares the first offSet bytes of the MAC over detail[0..off) with outDetail starting at
    * index byteCount. Differences are ORed together with no early exit.
    */
   public boolean verify(byte[] detail, int off, byte[] outDetail, int byteCount, int offSet) throws CipherException {
      int difference = 0;
      byte[] mac = this.compute(detail, off);
      // A zero count, a count larger than the MAC, or an outDetail too short for byteCount+offSet
      // is rejected. MacCipher passes offSet 10, so the array must reach 10 bytes past the MAC
      // start.
      if (offSet != 0 && outDetail.length >= offSet + byteCount && offSet <= mac.length) {
         for(int index = 0; index < offSet; ++index) {
            difference |= mac[index] ^ outDetail[byteCount + index];
         }

         return difference == 0;
      } else {
         throw new CipherException(AuthSessionFactory.xorDecode("") + offSet + AuthSessionFactory.xorDecode(""));
      }
   }
}
