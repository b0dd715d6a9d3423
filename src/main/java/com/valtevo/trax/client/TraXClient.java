package com.valtevo.trax.client;

/** The client of the tracking server: its connection and the position providers' fixes. */
public class TraXClient {
}
