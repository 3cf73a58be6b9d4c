package com.rsa.authagent.authapi.datarepository;

/** A data file of the agent; see {@link FileDataStore}. */
public interface DataStore {
    byte[] readBytes() throws DataStoreException;

    int readInto(byte[] buffer) throws DataStoreException;

    void writeBytes(byte[] bytes) throws DataStoreException;

    long getLastModified();
}
