/*
 * CipherException subtype that MacCipher throws when the stored MAC does not match the recomputed
 * one.
 */
package com.rsa.ace.techservice.cipher;

public class CipherIntegrityException extends CipherException {
   public CipherIntegrityException(String detail) {
      super(detail);
   }
}
