package com.rsa.authagent.authapi.datarepository;

/** Thrown when a data store cannot be read or written. */
public class DataStoreException extends Exception {
    public DataStoreException(String message) {
        super(message);
    }
}
