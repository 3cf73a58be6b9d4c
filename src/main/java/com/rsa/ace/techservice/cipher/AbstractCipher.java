/*
 * Frames a message in one ByteBuffer: copies a clear prefix, then the engine's type byte, three
 * zero bytes and a 4-byte length slot. setBuffer must come first, because every header method
 * throws CipherException while the buffer is null. writeHeader and readHeader both set the
 * buffer's mark at the length slot. writeLength, and the subclasses' later buffer.reset() calls,
 * rely on that mark, so the header step must run before them.
 */
package com.rsa.ace.techservice.cipher;

import com.rsa.ace.techservice.util.RandomSource;
import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;

public abstract class AbstractCipher implements CipherEngine {
   private static final int initialHeaderLength = 6;
   private static final int initialOffset = 0;
   private static final int maxBufferSize = 2048;
   private int headerLength = 6;
   private int offset = 0;
   protected static final int blockSize = 8;
   /**
    * Null until setBuffer runs; the same buffer is reused by whichever header method runs next.
    */
   protected ByteBuffer buffer = null;
   protected RandomSource randomSource;

   /**
    * Any failure from RandomSource is rethrown as CipherException with the original exception's
    * text.
    */
   public AbstractCipher() throws CipherException {
      try {
         this.randomSource = RandomSource.getInstance();
      } catch (Exception e) {
         throw new CipherException(e.toString());
      }
   }

   public void setBuffer(byte[] detail) throws CipherException {
      // ByteBuffer.wrap does not copy, so header and payload writes land directly in the caller's
      // array, starting at index 0.
      this.buffer = ByteBuffer.wrap(detail);
      if (this.buffer == null) {
         throw new OutOfMemoryError(AuthSessionFactory.xorDecode(""));
      }
   }

   public int getHeaderLength() {
      return this.headerLength;
   }

   public int getOffset() {
      return this.offset;
   }

   public void setHeaderLength(int detail) {
      this.headerLength = detail;
   }

   public void setOffset(int detail) {
      this.offset = detail;
   }

   // Writes the prefix, the type byte and three zero bytes; the marked 4-byte slot
   // that follows is later overwritten with the payload length.
   protected void writeHeader(byte[] detail, int off) throws CipherException {
      if (this.buffer == null) {
         throw new CipherException(AuthSessionFactory.xorDecode(""));
      } else {
         try {
            // The first off bytes of detail pass through unchanged, so the header begins at index
            // off. For example, off=4 puts the prefix at 0..3, the type at 4, zeros at 5..7 and
            // the length slot at 8..11.
            this.buffer.put(detail, 0, off);
            this.buffer.put(this.getType());
            this.buffer.put((byte)0).put((byte)0).put((byte)0);
            this.buffer.mark();
            // These four bytes only hold the slot's place; writeLength later returns to the mark
            // and overwrites them.
            this.buffer.put(detail, off + 4, 4);
         } catch (Exception e) {
            throw new CipherException(e.toString());
         }
      }
   }

   // Stores the length at the marked position without moving the current position.
   protected void writeLength(int detail) throws CipherException {
      if (this.buffer == null) {
         throw new CipherException(AuthSessionFactory.xorDecode(""));
      } else {
         try {
            // The current position is saved so that writing the length at the mark does not lose
            // the place where the payload ended.
            int position = this.buffer.position();
            this.buffer.reset();
            this.buffer.putInt(detail);
            this.buffer.position(position);
         } catch (Exception e) {
            throw new CipherException(e.toString());
         }
      }
   }

   protected int readHeader(int off, byte[] detail) throws CipherException {
      if (this.buffer == null) {
         throw new CipherException(AuthSessionFactory.xorDecode(""));
      } else {
         try {
            // Argument order is (off, detail): the first off bytes of the buffer are copied out
            // into detail.
            this.buffer.get(detail, 0, off);
            if (this.buffer.get() != this.getType()) {
               throw new CipherException(AuthSessionFactory.xorDecode(""));
            } else {
               this.buffer.get();
               this.buffer.get();
               this.buffer.get();
               // The mark sits on the length field, so a later reset() brings the position back to
               // it; getInt then leaves the position just past it.
               this.buffer.mark();
               return this.buffer.getInt();
            }
         } catch (CipherException e) {
            throw e;
         } catch (Exception e) {
            throw new CipherException(e.toString());
         }
      }
   }

   /**
    * Adds the 8 header bytes (type, three zeros, 4-byte length), so 100 input bytes give 108.
    */
   public int getOutputSize(int detail) {
      return detail + 8;
   }

   public abstract byte getType();
}
