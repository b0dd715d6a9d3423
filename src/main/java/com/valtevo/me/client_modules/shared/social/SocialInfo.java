/*
 * One event's social snapshot. A new one is the state before the wall has answered: nothing
 * loaded (like state 0), counts unknown, no friends' check-ins, attendances or comments.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.gui.social.IAttendInfo;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinInfo;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;

public class SocialInfo implements ISocialInfo {

    private int overallCheckinCount = -1;
    private byte canCheckin;
    private byte checkedIn;
    private ICheckinInfo[] friendCheckins = new ICheckinInfo[0];
    private IAttendInfo[] friendAttends = new IAttendInfo[0];
    private IEventComment[] comments = new IEventComment[0];
    private boolean moreComments;
    private byte likeState;
    private byte canAttend;
    private byte attended;
    /** indexed by attend type 1..3 */
    private int[] attendCounts = new int[4];

    public int getOverallCheckinCount() {
        return overallCheckinCount;
    }

    public byte canCheckin() {
        return canCheckin;
    }

    public byte isCheckedIn() {
        return checkedIn;
    }

    public ICheckinInfo[] getFriendCheckins() {
        return friendCheckins;
    }

    public IAttendInfo[] getFriendAttends() {
        return friendAttends;
    }

    public IEventComment[] getComments() {
        return comments;
    }

    public boolean hasMoreComments() {
        return moreComments;
    }

    public byte getLikeState() {
        return likeState;
    }

    public byte canAttend() {
        return canAttend;
    }

    public byte isAttended() {
        return attended;
    }

    public int getAttendCount(byte attendType) {
        return attendType > 0 && attendType < attendCounts.length ? attendCounts[attendType] : 0;
    }
}
