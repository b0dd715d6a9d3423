package com.valtevo.me.client_modules.android.widgets;

/**
 * Interface for objects that may want to receive
 * {@link IOverscrollListener}-updates.
 */
public interface IOverscrollable {

    /**
     * Applies a new {@link IOverscrollListener} to the object. If a listener
     * is applied, it /shall not/ listen to the global events, but only to
     * when the listener's requirements are met.
     *
     * @param overscrollListener The new {@link IOverscrollListener} object.
     *                           May be {@code null}.
     */
    void setOverscrollListener(IOverscrollListener overscrollListener);
}
