/*
 * Notified with the ILoadedPicture whose picture has changed.
 */
package com.valtevo.me.client_modules.shared.gui;

public interface IPictureChangedListener {

    void pictureChanged(ILoadedPicture picture);
}
