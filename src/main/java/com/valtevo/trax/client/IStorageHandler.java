package com.valtevo.trax.client;

import java.io.IOException;

/** Persistent storage of byte records by key; storageType tells the kinds of record apart. */
public interface IStorageHandler {

    /** Null when the key is absent. */
    byte[] read(String key, byte storageType) throws IOException;

    void store(String key, byte[] data, byte storageType) throws IOException;
}
