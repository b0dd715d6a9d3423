package com.valtevo.me.client_modules.android;

import android.graphics.Canvas;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * Robolectric's legacy Canvas keeps no clip, and its clipRect answers "empty" to every call, so
 * the hand-painted lists, which paint a row only inside a clip that is not empty, paint nothing.
 * Here a clip is empty only when the rectangle asked for is.
 */
@Implements(Canvas.class)
public class ShadowClipCanvas extends ShadowLegacyCanvas {

    @Implementation
    protected static boolean nClipRect(long canvas, float left, float top, float right, float bottom, int op) {
        return left < right && top < bottom;
    }
}
