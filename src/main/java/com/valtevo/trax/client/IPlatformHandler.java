package com.valtevo.trax.client;

public interface IPlatformHandler {

    /** May be null or empty. */
    String getDeviceIdentification();
}
