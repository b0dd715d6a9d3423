/*
 * A friend's latest check-in as an event of the friends' check-ins channel: the place's name as
 * headline, the check-in time and position, and the friend's Facebook id.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IFriendCheckinResult;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.shape.Coord;

public class FriendCheckin extends PushEvent implements IFriendCheckinResult {

    private final String userId;

    FriendCheckin(JSONObject checkin, long subscriptionId) throws JSONException {
        super(checkin.getString("id"), subscriptionId, checkin.optString("place", ""), checkin.getLong("time"),
                checkin.has("lat") ? new Coord(checkin.getDouble("lat"), checkin.getDouble("lon")) : null);
        userId = checkin.getString("userId");
    }

    public String getUserId() {
        return userId;
    }
}
