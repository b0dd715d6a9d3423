/*
 * A read-only view of the core's state: connection, position, sleep, start-up phase, errors and
 * the offered update.
 */
package com.valtevo.me.client_modules.shared.gui;

public interface IPluginStatus {

    boolean getConnected();

    boolean getPositionAvailable();

    boolean isInSleepMode();

    boolean isHibernating();

    int getActiveStandbyServices();

    /** 1 = initialising, 3 = keep the first-start dialog, other = done. */
    byte getBusyState();

    /** Resource key of the current start-up phase, never null. */
    String getBusyString();

    /** Bit mask: 1 no position, 2 HTTP problem, 4 socket problem, 8 error with message, 0x10 server overload. */
    byte getErrorCode();

    String getErrorMessage(byte errorBit);

    boolean isUpdateAvailable();

    int getUpdateVersion();

    boolean isDataConnectionAvailable();

    boolean isManuallyPositioning();

    boolean isSynching();

    boolean isWaitingForChannelMetadata();
}
