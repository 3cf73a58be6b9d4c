package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

public class AuthException extends UdpException {
    public AuthException(String message) {
        super(new String((AuthSessionFactory.A_B_C_D("") + message).toCharArray()));
    }

    public AuthException(String message, Exception cause) {
        super(new String((AuthSessionFactory.A_B_C_D("") + message).toCharArray()), cause);
    }

    public AuthException(byte status, byte type) {
        super(new String((AuthSessionFactory.A_B_C_D("") + Integer.toHexString(status) + AuthSessionFactory.A_B_C_D("") + Integer.toString(type) + AuthSessionFactory.A_B_C_D("")).toCharArray()));
    }
}
