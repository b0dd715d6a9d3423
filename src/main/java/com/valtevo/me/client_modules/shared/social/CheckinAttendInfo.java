/*
 * The local user's latest check-in, filled by the SocialController from the wall's replies; a new
 * instance has none (no place name).
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.gui.social.ICheckinAttendInfo;

public class CheckinAttendInfo implements ICheckinAttendInfo {

    private SocialActivity latestCheckin;

    public CheckinAttendInfo() {
    }

    CheckinAttendInfo(SocialActivity latestCheckin) {
        this.latestCheckin = latestCheckin;
    }

    public String getUserCheckinPlaceName() {
        return latestCheckin == null ? null : latestCheckin.getPlace();
    }
}
