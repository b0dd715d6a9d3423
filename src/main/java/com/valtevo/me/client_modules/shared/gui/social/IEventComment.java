package com.valtevo.me.client_modules.shared.gui.social;

public interface IEventComment {

    /** Empty = anonymous. */
    String getFromID();

    /** Never null; may hold HTML. */
    String getMessage();

    /** Milliseconds. */
    long getTimeStamp();
}
