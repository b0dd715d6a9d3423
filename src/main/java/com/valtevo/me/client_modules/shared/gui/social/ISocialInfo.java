/*
 * One event's social snapshot: check-ins, attendance, comments and likes.
 */
package com.valtevo.me.client_modules.shared.gui.social;

public interface ISocialInfo {

    /** Negative = unknown. */
    int getOverallCheckinCount();

    byte canCheckin();

    byte isCheckedIn();

    ICheckinInfo[] getFriendCheckins();

    IAttendInfo[] getFriendAttends();

    /** Never null. */
    IEventComment[] getComments();

    boolean hasMoreComments();

    /** 0 = not loaded yet. */
    byte getLikeState();
}
