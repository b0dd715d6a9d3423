package com.valtevo.me.client_modules.shared.gui.content;

import com.valtevo.me.client_modules.shared.gui.social.ICheckinInfo;

public interface ICheckinContentBlock extends IContentBlock {

    int getOverallCheckinCount();

    /** 0 loading or unknown, 1 possible, other = not possible. */
    byte canCheckin();

    /** 1 = checked in. */
    byte isCheckedIn();

    boolean canCheckinNow();

    ICheckinInfo[] getFriendCheckins();
}
