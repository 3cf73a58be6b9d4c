/*
 * Checked exception the cipher engines raise on failure, with an optional cause.
 */
package com.rsa.ace.techservice.cipher;

public class CipherException extends Exception {
   CipherException(String detail) {
      super(detail);
   }

   CipherException(String detail, Exception exDetail) {
      super(detail, exDetail);
   }
}
