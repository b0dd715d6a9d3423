package com.valtevo.me.client_modules.shared.gui;

public interface IPictureController {

    ILoadedPicture getPicture(String url);

    /** Also registers the listener on the returned picture. */
    ILoadedPicture getPicture(String url, IPictureChangedListener listener);
}
