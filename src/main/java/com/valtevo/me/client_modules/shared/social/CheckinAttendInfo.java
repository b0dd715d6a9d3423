/*
 * The local user's latest check-in and attendance. SocialStatus starts with an empty one (no
 * current check-in); the social controller ([B9]) fills it.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.gui.social.ICheckinAttendInfo;

public class CheckinAttendInfo implements ICheckinAttendInfo {

    private String userCheckinPlaceName;

    public String getUserCheckinPlaceName() {
        return userCheckinPlaceName;
    }
}
