/*
 * Encrypts a message into a framed record with an 8-byte block cipher, an explicit IV and a
 * 10-byte truncated keyed digest, and decrypts such records back. init derives the block-cipher
 * key from a hash of the key and also keys the Hmac. encrypt writes the header, IV, data and
 * padding, encrypts from the length slot onward, masks a 4-byte tail, stores the length and
 * appends the MAC. decrypt checks the type and MAC before decrypting, then undoes the tail mask.
 * setIv clears ivRequired so that the next encrypt uses that IV once; otherwise encrypt draws a
 * random one.
 */
package com.rsa.ace.techservice.cipher;

import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.jsafe.JSAFE_MessageDigest;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SymmetricCipher;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class MacCipher extends AbstractCipher implements CipherEngine {
   private JSAFE_SymmetricCipher cipher;
   private JSAFE_SymmetricCipher macCipher;
   private JSAFE_SecretKey key;
   private JSAFE_MessageDigest digest;
   private Hmac hmac;
   private byte[] iv;
   private byte[] block;
   private boolean ivRequired = true;
   private static final byte[] suffix = new byte[]{};
   private static final String placeholderText1 = "";
   private static final String placeholderText2 = "";
   private static final String placeholderText3 = "";
   private static final String placeholderText4 = "";
   private static final String placeholderText5 = "";
   private static final String placeholderText6 = "";
   private static final int keyLength = 16;
   private static final int ivLength = 8;
   private static final int blockSize2 = 8;
   private static final int cipherBlockSize = 8;
   private static final int digestLength = 20;
   private static final int secretKeyLength = 16;
   private static final int hashBlockSize = 64;
   private static final int blockAlignment = 8;
   private static final int macLength = 10;
   private static final int digestBytes = 16;
   private static final int lengthFieldSize = 4;
   private static final int headerSkip = 12;

   /**
    * Builds the cipher, digest and Hmac instances first, then keys them through init, so an engine
    * is ready to use once constructed.
    */
   MacCipher(byte[] detail) throws CipherException {
      try {
         this.cipher = JSAFE_SymmetricCipher.getInstance(AuthSessionFactory.xorDecode(""),
                 AuthSessionFactory.xorDecode(""));
         this.macCipher = JSAFE_SymmetricCipher.getInstance(AuthSessionFactory.xorDecode(""),
                 AuthSessionFactory.xorDecode(""));
         this.key = this.cipher.getBlankKey();
         this.digest = JSAFE_MessageDigest.getInstance(AuthSessionFactory.xorDecode(""),
                 AuthSessionFactory.xorDecode(""));
         this.hmac = new Hmac();
         this.iv = new byte[8];
         this.block = new byte[8];
      } catch (Exception e) {
         throw new CipherException(e.toString());
      }

      this.init(detail);
   }

   /**
    * Accepts keys of 8 to 16 bytes. Both cipher instances get the first 16 bytes of the key's
    * hash, while the Hmac is keyed from the raw key. The salted copy is zero-filled on success and
    * also before a failure is thrown.
    */
   public void init(byte[] detail) throws CipherException {
      if (detail == null) {
         throw new CipherException(AuthSessionFactory.xorDecode(""));
      }
      byte[] salted = new byte[detail.length + suffix.length];
      if (detail.length <= 16 && detail.length >= 8) {
         System.arraycopy(detail, 0, salted, 0, detail.length);
         System.arraycopy(suffix, 0, salted, detail.length, suffix.length);

         try {
            this.digest.digestInit();
            this.digest.digestUpdate(salted, 0, salted.length);
            byte[] hash = this.digest.digestFinal();
            this.key.setSecretKeyData(hash, 0, 16);
            this.cipher.encryptInit(this.key);
            this.macCipher.encryptInit(this.key);
         } catch (Exception e) {
            Arrays.fill(salted, (byte)0);
            throw new CipherException(e.toString());
         }

         this.hmac.setKey(detail);
         Arrays.fill(salted, (byte)0);
      } else {
         throw new CipherException(AuthSessionFactory.xorDecode("") + detail.length + AuthSessionFactory.xorDecode(""));
      }
   }

   /**
    * Only the main cipher receives the IV; macCipher is used without one.
    */
   public void setIv(byte[] detail) throws CipherException {
      if (detail.length != 8) {
         throw new CipherException(AuthSessionFactory.xorDecode(""));
      } else {
         if (!detail.equals(this.iv)) {
            System.arraycopy(detail, 0, this.iv, 0, this.iv.length);
         }

         try {
            this.cipher.setIV(this.iv, 0, this.iv.length);
         } catch (Exception e) {
            throw new CipherException(e.toString());
         }

         this.ivRequired = false;
      }
   }

   /**
    * Reads a record in the layout encrypt produces and returns the end position in outDetail.
    */
   public int decrypt(byte[] detail, int off, byte[] outDetail) throws CipherException {
      if (off < 0) {
         throw new IllegalArgumentException(AuthSessionFactory.xorDecode(""));
      } else {
         this.setBuffer(detail);
         // readHeader also copies the clear prefix into outDetail and checks the type byte. It
         // returns the stored length, which counts the 10 MAC bytes.
         int length = this.readHeader(off, outDetail);
         // The MAC starts at off+payloadLength. For example, a stored 42 gives payloadLength 32,
         // so the MAC lies at off+32..off+41.
         int payloadLength = length - 10;
         if (payloadLength < 0) {
            throw new CipherException(AuthSessionFactory.xorDecode("") + length);
         } else if (off + payloadLength < 0) {
            throw new CipherException(AuthSessionFactory.xorDecode(""));
         } else if (!this.hmac.verify(detail, off + payloadLength, detail, off + payloadLength, 10)) {
            throw new CipherIntegrityException(AuthSessionFactory.xorDecode(""));
         } else {
            ByteBuffer out = ByteBuffer.wrap(outDetail);
            out.position(off);
            int cipherLength = payloadLength - 8;
            if (cipherLength < 0) {
               throw new CipherException(AuthSessionFactory.xorDecode("") + payloadLength);
            } else {
               // Start of the last full ciphertext block, copied before decryption because the
               // tail mask is derived from ciphertext. With off=4 and cipherLength 24 it is index
               // 24.
               int lastBlock = off + 4 + cipherLength - 8;

               for(int index = 0; index < 8; ++index) {
                  this.block[index] = this.buffer.get(lastBlock + index);
               }

               // The position is just past the length field, so the next 8 bytes are read as the
               // IV.
               this.buffer.get(this.iv, 0, 8);
               this.setIv(this.iv);
               // setIv cleared ivRequired; setting it back stops a decrypt from making the next
               // encrypt reuse this IV.
               this.ivRequired = true;

               try {
                  this.cipher.decryptReInit();
                  this.buffer.reset();
                  // Decryption starts at the marked length slot. The first 12 plaintext bytes
                  // (slot and IV) are dropped, and the rest is capped by the room left in
                  // outDetail.
                  out.put(this.cipher.decryptUpdate(this.buffer.array(), this.buffer.position(), cipherLength), 12, Math.min(cipherLength - 12, out.limit() - out.position()));
                  out.put(this.cipher.decryptFinal());
                  this.macCipher.encryptReInit();
                  int written = this.macCipher.encryptUpdate(this.block, 0, 8, this.block, 0);
                  this.macCipher.encryptFinal(this.block, written);
                  // The 4 masked bytes sit right after the encrypted region.
                  int tail = lastBlock + 8;
                  if (tail >= 0 && tail + 4 >= 0) {
                     for(int index = 0; index < 4; ++index) {
                        this.block[index] = (byte)(this.block[index] ^ this.buffer.get(tail + index));
                     }

                     // The unmasked last byte is the padding count. With padding 1 (7 data bytes,
                     // aligned 24), 3 trailing data bytes are appended; with a count of 4 or more,
                     // nothing is added.
                     int tailLength = 4 - this.block[3];
                     if (tailLength <= 4 && tailLength > 0) {
                        out.put(this.block, 0, tailLength);
                     }

                     return out.position();
                  } else {
                     throw new CipherException(AuthSessionFactory.xorDecode(""));
                  }
               } catch (Exception e) {
                  throw new CipherException(e.toString());
               }
            }
         }
      }
   }

   /**
    * The plaintext is detail[off..souce), and bytes before off become the clear prefix. Returns
    * the end position in outDetail.
    */
   public int encrypt(byte[] detail, int souce, int off, byte[] outDetail) throws CipherException {
      if (souce >= 0 && off >= 0) {
         int paddedLength = souce - off;
         if (paddedLength < 0) {
            throw new CipherException(AuthSessionFactory.xorDecode("") + off);
         } else {
            paddedLength += 16;
            if (paddedLength < 0) {
               throw new CipherException(AuthSessionFactory.xorDecode(""));
            } else {
               // Always rounds up to the next multiple of 8 above, so padding runs from 1 to 8.
               // For example, 10 bytes give 26, then 32, with padding 6; 7 bytes give 23, then 24,
               // with padding 1.
               int alignedLength = (paddedLength / 8 + 1) * 8;
               int padding = alignedLength - paddedLength;
               if (padding < 0) {
                  throw new CipherException(AuthSessionFactory.xorDecode("") + alignedLength);
               } else {
                  this.setBuffer(outDetail);

                  try {
                     if (this.ivRequired) {
                        this.setIv(super.randomSource.fillRandom(this.iv));
                     }
                  } catch (Exception e) {
                     throw new CipherException(e.toString());
                  } finally {
                     // Runs on every path, so an IV supplied through setIv serves one encrypt
                     // only.
                     this.ivRequired = true;
                  }

                  this.writeHeader(detail, off);
                  super.buffer.put(this.iv);
                  super.buffer.put(detail, off, souce - off);

                  for(int index = 0; index < padding; ++index) {
                     super.buffer.put((byte)padding);
                  }

                  try {
                     this.cipher.encryptReInit();
                     // Encryption restarts at the marked length slot and covers the slot, IV, data
                     // and padding. The ciphertext is written back over them in place.
                     super.buffer.reset();
                     int cipherLength = alignedLength - 8;
                     if (cipherLength < 0) {
                        throw new CipherException(AuthSessionFactory.xorDecode("") + alignedLength);
                     } else {
                        // Of the region from the mark (alignedLength-4 bytes), all but the last 4
                        // are encrypted. With 10 data bytes that is 28 bytes: 24 encrypted plus a
                        // 4-byte tail.
                        int tailLength = alignedLength - cipherLength - 4;
                        if (tailLength < 0) {
                           throw new CipherException(AuthSessionFactory.xorDecode(""));
                        } else {
                           super.buffer.put(this.cipher.encryptUpdate(super.buffer.array(), super.buffer.position(), cipherLength));
                           super.buffer.put(this.cipher.encryptFinal());
                           // The last 8 ciphertext bytes are re-encrypted with macCipher, and the
                           // result is XORed onto the 4 tail bytes, which are then written back in
                           // place.
                           super.buffer.position(super.buffer.position() - 8);
                           super.buffer.get(this.block, 0, 8);
                           this.macCipher.encryptReInit();
                           int written = this.macCipher.encryptUpdate(this.block, 0, 8, this.block, 0);
                           this.macCipher.encryptFinal(this.block, written);

                           for(int index = 0; index < tailLength; ++index) {
                              byte value = super.buffer.get();
                              this.block[index] = (byte)(this.block[index] ^ value);
                           }

                           super.buffer.position(super.buffer.position() - tailLength);
                           super.buffer.put(this.block, 0, tailLength);
                           // Overwrites the first 4 bytes at the mark with alignedLength+10, for
                           // example 42; decrypt subtracts 10 from it to find the MAC.
                           this.writeLength(alignedLength + 10);
                           // The MAC covers outDetail from index 0 to the current position, prefix
                           // and header included, and only its first 10 bytes are appended. With
                           // off=4 and 10 data bytes, the result is 4+4+28+10=46.
                           byte[] mac = this.hmac.compute(super.buffer.array(), super.buffer.position());
                           super.buffer.put(mac, 0, 10);
                           return super.buffer.position();
                        }
                     }
                  } catch (Exception e) {
                     throw new CipherException(e.toString());
                  }
               }
            }
         }
      } else {
         throw new IllegalArgumentException(AuthSessionFactory.xorDecode(""));
      }
   }

   public byte getType() {
      return 2;
   }

   public int getOutputSize(int detail) {
      // Adds 34 bytes to the base's 8-byte header allowance, so 10 gives 52.
      return super.getOutputSize(detail) + 8 + 10 + 16;
   }
}
