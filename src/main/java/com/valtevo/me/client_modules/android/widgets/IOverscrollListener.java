package com.valtevo.me.client_modules.android.widgets;

import android.view.MotionEvent;

/**
 * The interface which must be implemented by classes wishing to respond
 * to {@link com.valtevo.me.client_modules.android.widgets.flipview.VerticalFlipView#onTouchEvent(MotionEvent)}.
 */
public interface IOverscrollListener {

    /**
     * Asks the listener when the EdgeEffects in a {@link com.valtevo.me.client_modules.android.widgets.flipview.VerticalFlipView} are active
     * to deliver {@link android.view.MotionEvent}s.
     * If the call to this method returns {@code true}, the view using the listener won't natively
     * handle the event.
     *
     * @param event The motion event to handle.
     * @return {@code true} if the event has been handled, {@code false}
     * if the event's processing status is still undefined
     */
    boolean handleOverscrollEvent(MotionEvent event);
}
