/*
 * Turns a one-byte type code into a new engine keyed with the given key. Code 1 gives PlainCipher,
 * 2 gives MacCipher and 3 gives PaddedCipher; any other code raises CipherException. create takes
 * the code directly, while createAt reads it from an array slot.
 */
package com.rsa.ace.techservice.cipher;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

public class CipherFactory {
   private static Map registry = Collections.synchronizedMap(new Hashtable());
   private static final boolean debug = false;

   private CipherFactory() {
   }

   // Builds the cipher engine that matches the given type code.
   private static CipherEngine createByType(byte type, byte[] key) throws CipherException {
      try {
         CipherEngine engine = null;
         switch(type) {
            case 1:
               engine = new PlainCipher(key);
               break;
            case 2:
               engine = new MacCipher(key);
               break;
            case 3:
               engine = new PaddedCipher(key);
               break;
            default:
               throw new CipherException(AuthSessionFactory.xorDecode("") + type + AuthSessionFactory.xorDecode(""));
         }

         return engine;
      } catch (CipherException e) {
         throw e;
      } catch (Exception e) {
         // Any other constructor failure is wrapped, and the original is kept as the cause.
         throw new CipherException(AuthSessionFactory.xorDecode(""), e);
      }
   }

   public static CipherEngine create(byte type, byte[] key) throws CipherException {
      return createByType(type, key);
   }

   public static CipherEngine createAt(byte[] types, int index, byte[] key) throws CipherException {
      // types[index] is read outside createByType's try, so a bad index throws
      // ArrayIndexOutOfBoundsException rather than CipherException.
      CipherEngine engine = createByType(types[index], key);
      return engine;
   }
}
