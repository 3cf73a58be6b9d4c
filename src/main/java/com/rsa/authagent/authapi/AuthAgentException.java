package com.rsa.authagent.authapi;

/** Thrown when an agent operation cannot be carried out. */
public class AuthAgentException extends Exception {
    public AuthAgentException(String message) {
        super(message);
    }
}
