/*
 * Creates file-backed data stores, treating the descriptor as a file path.
 */
package com.rsa.authagent.authapi.datarepository;

public class FileStoreFactory extends StoreFactory {

    public DataStore createStore(String descriptor) {
        return new FileDataStore(descriptor);
    }

}
