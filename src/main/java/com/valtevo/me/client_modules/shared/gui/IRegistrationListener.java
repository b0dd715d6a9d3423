/*
 * Called when a registration attempt ends, with its error string.
 */
package com.valtevo.me.client_modules.shared.gui;

public interface IRegistrationListener {

    /** error null = success. */
    void registrationComplete(String error);
}
