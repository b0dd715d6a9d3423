/*
 * A contact's id, display name and picture URL.
 */
package com.valtevo.me.client_modules.shared.gui.social;

public interface IContact {

    String getID();

    String getName();

    String getPictureUrl();
}
