package com.valtevo.trax.client;

/** The client of the tracking server: its connection and the position providers' fixes. */
public class TraXClient {

    private CommToServer connectionControl;

    /** the connection to the tracking servers, null while there is none */
    public Object getConnectionControl() {
        return connectionControl;
    }
}
