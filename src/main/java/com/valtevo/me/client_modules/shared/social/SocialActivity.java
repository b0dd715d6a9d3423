/*
 * One check-in, attendance or comment of a Facebook user at an event, as the wall server sends it
 * (keys userId, event, place, message, time, type).
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.gui.social.IAttendInfo;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinInfo;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

/**
 * The same wall object serves as a check-in, an attendance and a comment. getUserId and getFromID
 * both return the one id, so a comment's author is looked up the same way as a check-in's user.
 */
public class SocialActivity implements ICheckinInfo, IAttendInfo, IEventComment {

    private final String userId;
    private final String place;
    private final String message;
    private final long time;
    private final byte type;

    /**
     * Only "time" is required, and a missing time throws JSONException, which fails the whole list
     * that SocialInfo.activities is building. A missing userId or message becomes "", a missing
     * place becomes null and a missing type becomes 0.
     */
    SocialActivity(JSONObject o) throws JSONException {
        userId = o.optString("userId", "");
        place = o.optString("place", null);
        message = o.optString("message", "");
        time = o.getLong("time");
        // The int is narrowed to a byte, so a type of 257 would read as 1.
        type = (byte) o.optInt("type", 0);
    }

    public String getUserId() {
        return userId;
    }

    public String getFromID() {
        return userId;
    }

    public String getMessage() {
        return message;
    }

    public long getTimeStamp() {
        return time;
    }

    public byte getAttendType() {
        return type;
    }

    String getPlace() {
        return place;
    }
}
