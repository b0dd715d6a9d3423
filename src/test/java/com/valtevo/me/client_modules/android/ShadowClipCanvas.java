package com.valtevo.me.client_modules.android;

import android.graphics.Canvas;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowNativeCanvas;

/**
 * Robolectric's legacy Canvas keeps no clip, and its clipRect answers "empty" to every call, so
 * the hand-painted lists, which paint a row only inside a clip that is not empty, paint nothing.
 * Here a clip is empty only when the rectangle asked for is. Native graphics keeps its own canvas.
 */
@Implements(value = Canvas.class, shadowPicker = ShadowClipCanvas.Picker.class)
public class ShadowClipCanvas extends ShadowLegacyCanvas {

    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowClipCanvas.class, ShadowNativeCanvas.class);
        }
    }

    @Implementation
    protected static boolean nClipRect(long canvas, float left, float top, float right, float bottom, int op) {
        return left < right && top < bottom;
    }
}
