/*
 * Base checked exception for the UDP layer; both constructors hand the message, and in one case a
 * cause, to Exception.
 */
package com.rsa.ace.techservice.udpserver;

public class UdpException extends Exception
{
    private Exception cause;
    private String detail;

    public UdpException(String message) {
        super(message);
    }

    public UdpException(String message, Exception cause) {
        super(message, cause);
    }
}
