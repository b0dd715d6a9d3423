/*
 * Told with the new social status each time it changes.
 */
package com.valtevo.me.client_modules.shared.gui.social;

public interface ISocialStateListener {

    void socialStateChanged(ISocialStatus nuStatus);
}
