/*
 * Looks up UI strings by short key and URLs by byte key.
 */
package com.valtevo.me.client_modules.shared.gui;

public interface IStringProvider {

    void setString(short key, String replacementString);

    String getString(short stringKey);

    String getURL(byte urlKey);
}
