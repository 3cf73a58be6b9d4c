/*
 * Checked exception for authentication failures; every constructor prefixes the message with a
 * decoded constant, and one form renders a status and type byte pair.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

public class AuthException extends UdpException {
    public AuthException(String message) {
        super(new String((AuthSessionFactory.xorDecode("") + message).toCharArray()));
    }

    public AuthException(String message, Exception cause) {
        super(new String((AuthSessionFactory.xorDecode("") + message).toCharArray()), cause);
    }

    public AuthException(byte status, byte type) {
        // Status is formatted in hex and type in decimal, both sign-extended from byte. For
        // example, status 0x1A gives "1a", status -1 gives "ffffffff", and type 5 gives "5".
        super(new String((AuthSessionFactory.xorDecode("") + Integer.toHexString(status) + AuthSessionFactory.xorDecode("") + Integer.toString(type) + AuthSessionFactory.xorDecode("")).toCharArray()));
    }
}
