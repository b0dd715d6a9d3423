/*
 * Names the user behind one check-in by their id.
 */
package com.valtevo.me.client_modules.shared.gui.social;

public interface ICheckinInfo {

    String getUserId();
}
