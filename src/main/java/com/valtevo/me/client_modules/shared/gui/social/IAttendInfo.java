/*
 * One user's attendance answer for an event, keyed by user id.
 */
package com.valtevo.me.client_modules.shared.gui.social;

public interface IAttendInfo {

    String getUserId();

    /** 1 yes, 2 no, 3 maybe. */
    byte getAttendType();
}
