/*
 * A picture that is being loaded, or was loaded, from a URL.
 */
package com.valtevo.me.client_modules.shared.gui;

public interface ILoadedPicture {

    boolean hasFinishedLoading();

    /** A Bitmap on Android. */
    Object picture();

    String getUrl();

    void addPictureChangedListener(IPictureChangedListener listener);

    void removePictureChangedListener(IPictureChangedListener listener);
}
