/*
 * The core's state as the GUI reads it. The controller keeps one live instance, changes it in
 * place and then tells its status listeners, so a reader holding the object sees every change.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.gui.IPluginStatus;

/**
 * Plain fields with no synchronization of their own; the setters do not notify anyone, which is
 * left to the controller.
 */
public class PluginStatus implements IPluginStatus {

    private boolean connected;
    private boolean positionAvailable;
    private boolean sleepMode;
    private boolean hibernating;
    private int activeStandbyServices;
    private byte busyState;
    /**
     * The busy string starts at the first init step until the controller sets another.
     */
    private String busyString = "init_pre_position";
    /**
     * Bit mask of up to 8 errors; errorMessages[i] holds the message for bit i.
     */
    private byte errorCode;
    private final String[] errorMessages = new String[8];
    private int updateVersion;
    /**
     * Both flags start true, unlike the other booleans here.
     */
    private boolean dataConnectionAvailable = true;
    private boolean manuallyPositioning;
    private boolean synching;
    private boolean waitingForChannelMetadata = true;

    public PluginStatus() {
    }

    public boolean getConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean getPositionAvailable() {
        return positionAvailable;
    }

    public void setPositionAvailable(boolean positionAvailable) {
        this.positionAvailable = positionAvailable;
    }

    public boolean isInSleepMode() {
        return sleepMode;
    }

    public void setSleepMode(boolean sleepMode) {
        this.sleepMode = sleepMode;
    }

    public boolean isHibernating() {
        return hibernating;
    }

    public void setHibernating(boolean hibernating) {
        this.hibernating = hibernating;
    }

    public int getActiveStandbyServices() {
        return activeStandbyServices;
    }

    public void setActiveStandbyServices(int count) {
        activeStandbyServices = count;
    }

    public byte getBusyState() {
        return busyState;
    }

    public void setBusy(byte busyState) {
        this.busyState = busyState;
    }

    public String getBusyString() {
        return busyString;
    }

    /** one of "init_pre_position", "init_pre_credentials", "init_pre_dashboard", "init_pre_content" */
    public void setBusyString(String busyString) {
        this.busyString = busyString;
    }

    public byte getErrorCode() {
        return errorCode;
    }

    /** the message of the lowest set bit of errorBit, or null */
    public String getErrorMessage(byte errorBit) {
        // Example: errorBit 0x06 has bit 1 as its lowest set bit and returns errorMessages[1];
        // errorBit 0 returns null. Bit 7 works although the byte is negative, because -128 & 128
        // is 128.
        for (int i = 0; i < 8; i++) {
            if ((errorBit & (1 << i)) != 0) return errorMessages[i];
        }
        return null;
    }

    /** sets (message not null) or clears (message null) the given error bits */
    public void setError(byte errorBits, String message) {
        // Every bit set in errorBits gets the same message, or null when clearing.
        for (int i = 0; i < 8; i++) {
            if ((errorBits & (1 << i)) != 0) errorMessages[i] = message;
        }
        // Example: errorCode 0x01 with setError(0x04, "x") becomes 0x05; then setError(0x01, null)
        // leaves 0x04.
        errorCode = (byte) (message != null ? errorCode | errorBits : errorCode & ~errorBits);
    }

    public boolean isUpdateAvailable() {
        // An update counts as available only when the announced version is strictly greater than
        // DefaultOptions.VERSION.
        return updateVersion > DefaultOptions.VERSION;
    }

    public int getUpdateVersion() {
        return updateVersion;
    }

    public void setUpdateVersion(int updateVersion) {
        this.updateVersion = updateVersion;
    }

    public boolean isDataConnectionAvailable() {
        return dataConnectionAvailable;
    }

    public void setDataConnectionAvailable(boolean available) {
        dataConnectionAvailable = available;
    }

    public boolean isManuallyPositioning() {
        return manuallyPositioning;
    }

    public void setManuallyPositioning(boolean manuallyPositioning) {
        this.manuallyPositioning = manuallyPositioning;
    }

    public boolean isSynching() {
        return synching;
    }

    public void setSynching(boolean synching) {
        this.synching = synching;
    }

    public boolean isWaitingForChannelMetadata() {
        return waitingForChannelMetadata;
    }

    public void setWaitingForChannelMetadata(boolean waiting) {
        waitingForChannelMetadata = waiting;
    }
}
