package com.valtevo.me.client_modules.shared.gui.social;

public interface ISocialStatus {

    /** 0 not logged in, 1 not checked yet, 2 logged in. */
    byte getFacebookState();

    /** Never null. */
    ICheckinAttendInfo getUserCheckinAttendInfo();
}
