/*
 * One event's social state as the wall's "info" object gives it: check-ins, attendance, the newest
 * comments and the like state (0 until the info has been loaded). The SocialController updates
 * the instance that the event holds, so every copy of the event sees the change.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.gui.social.IAttendInfo;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinInfo;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

/**
 * Updates are synchronized but reads are not. Because fields are replaced with new arrays rather
 * than filled in, a reader sees either the old array or the new one.
 */
public class SocialInfo implements ISocialInfo {

    /**
     * -1 until the first info has been loaded.
     */
    private int overallCheckinCount = -1;
    private byte canCheckin;
    private byte checkedIn;
    private ICheckinInfo[] friendCheckins = new ICheckinInfo[0];
    private byte canAttend;
    private byte attended;
    /**
     * Indexed by attend type 1 to 3; index 0 stays unused.
     */
    private int[] attendCounts = new int[4];
    private IAttendInfo[] friendAttends = new IAttendInfo[0];
    private IEventComment[] comments = new IEventComment[0];
    private boolean moreComments;
    private byte likeState;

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
        // Types outside 1 to 3 give 0: for example 0 or 4 return 0, while 2 returns
        // attendCounts[2].
        return attendType > 0 && attendType < attendCounts.length ? attendCounts[attendType] : 0;
    }

    /** takes over a wall "info" object; the contacts named in it go to the controller */
    synchronized void update(JSONObject info, SocialController controller) throws JSONException {
        // The lists and counts are built into locals first, so a missing friendCheckins,
        // friendAttends or attendCounts throws before any field is changed.
        SocialActivity[] checkins = activities(info.getJSONArray("friendCheckins"), controller);
        SocialActivity[] attends = activities(info.getJSONArray("friendAttends"), controller);
        JSONObject counts = info.getJSONObject("attendCounts");
        int[] nuCounts = new int[4];
        for (int t = 1; t < nuCounts.length; t++) {
            // The keys are the type numbers as strings, and a missing key counts 0. For example
            // {"1":5,"3":2} gives [0,5,0,2].
            nuCounts[t] = counts.optInt("" + t, 0);
        }
        setComments(info.getJSONArray("comments"), info.optBoolean("moreComments", false), controller);
        overallCheckinCount = info.getInt("checkinCount");
        canCheckin = (byte) info.getInt("canCheckin");
        checkedIn = (byte) info.getInt("checkedIn");
        friendCheckins = checkins;
        canAttend = (byte) info.getInt("canAttend");
        attended = (byte) info.getInt("attended");
        attendCounts = nuCounts;
        friendAttends = attends;
        // An absent likeState becomes 1, which sets loaded info apart from the initial 0.
        likeState = (byte) info.optInt("likeState", 1);
    }

    synchronized void setComments(JSONArray list, boolean more, SocialController controller) throws JSONException {
        // Each comment's author is passed to the controller as a contact along the way.
        comments = activities(list, controller);
        moreComments = more;
    }

    private static SocialActivity[] activities(JSONArray list, SocialController controller) throws JSONException {
        // An empty JSON array gives an empty array, never null, so callers can loop over it
        // without a check.
        SocialActivity[] out = new SocialActivity[list.length()];
        for (int i = 0; i < out.length; i++) {
            JSONObject o = list.getJSONObject(i);
            out[i] = new SocialActivity(o);
            controller.rememberContact(o);
        }
        return out;
    }
}
