package com.rsa.authagent.authapi.datarepository;

/** Creates the data stores of a store type. */
public abstract class StoreFactory {
    /** The factory of the given store type; files are the only type. */
    public static StoreFactory getFactory(String type) {
        return new FileStoreFactory();
    }

    public abstract DataStore createStore(String path);
}
