package com.valtevo.me.client_modules.shared.gui.social;

public interface ICheckinAttendInfo {

    /** Null = no current check-in. */
    String getUserCheckinPlaceName();
}
