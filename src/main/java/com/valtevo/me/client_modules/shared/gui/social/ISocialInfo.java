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

    /** 1 = attending is possible. */
    byte canAttend();

    /** The user's own answer: 0 none, 1 yes, 2 no, 3 maybe. */
    byte isAttended();

    /** How many users answered attendType (1 yes, 2 no, 3 maybe). */
    int getAttendCount(byte attendType);
}
