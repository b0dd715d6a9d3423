package com.valtevo.me.client_modules.shared.gui.social;

public interface ISocialErrorNotifier {

    /** errorCode 1 show the message, 2 silent, 3 too far away to check in. */
    void notifyError(byte errorCode, String optionalMessage);
}
