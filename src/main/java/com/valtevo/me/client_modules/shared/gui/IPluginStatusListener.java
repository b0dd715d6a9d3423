/*
 * Receives a fresh IPluginStatus view when the core's status changes.
 */
package com.valtevo.me.client_modules.shared.gui;

public interface IPluginStatusListener {

    void receiveStatusUpdate(IPluginStatus newStatus);
}
