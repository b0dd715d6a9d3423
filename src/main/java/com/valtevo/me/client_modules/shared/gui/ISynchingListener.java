/*
 * Told when a service's synch state changes; ParaServiceFriendsCheckins sets state 2 after
 * setCheckins.
 */
package com.valtevo.me.client_modules.shared.gui;

import com.valtevo.me.client_modules.shared.gui.content.IService;

public interface ISynchingListener {

    /** nuSynchState 2 = fully synched. */
    void handleServiceSynchingChanged(IService service, byte nuSynchState);
}
