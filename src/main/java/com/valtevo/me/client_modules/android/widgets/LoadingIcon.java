/*
 * Draws one frame of a loading animation stored as a horizontal sprite strip, picking the frame
 * from the wall-clock time so it advances every MILLIS_PER_FRAME milliseconds. The constructor
 * loads the strip and works out the frame count from the bitmap width. Any failure there is
 * swallowed, which leaves the bitmap null, so painting and the minimum height quietly fall back to
 * nothing and 0. paintYourself centres a frame in the given rectangle and draws only while the
 * icon is active. cleanUp drops the bitmap, which also ends painting.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;

/**
 * A simple class that paints a "loading" icon which may be activated or
 * deactivated. The icon is centered around the source rectangle.
 * The load icon was designed to have the size 28x28px.
 */
public class LoadingIcon {

    /**
     * 28 px scaled by the display multiplier, rounded to the nearest pixel by adding 0.5 before
     * truncating: a multiplier of 1.5 gives 42.5, which becomes 42.
     */
    private static final int FRAME_WIDTH = (int) (28 * GuiSettings.SIZE_MULTIPLICATOR + 0.5);

    public static final long MILLIS_PER_FRAME = 80;

    /**
     * The icon used to show the loading.
     */
    private Bitmap animationIcon;

    /**
     * Whether it should be drawn animated.
     */
    private boolean active = false;

    /**
     * Number of frames on the image.
     */
    private int frames = 0;

    /**
     * Source rectangle on the sprite.
     */
    private Rect sourceRect;

    /**
     * Destination rectangle to this object. Temporary rectangle used in
     * {@link #paintYourself(android.graphics.Canvas, android.graphics.Rect)}.
     */
    private Rect destinationRect;

    /**
     * Initializes a new loading icon and requests the load-animation from the
     * resources.
     */
    public LoadingIcon(Context context) {
        destinationRect = new Rect();

        try {
            Resources resources = context.getApplicationContext().getResources();

            BitmapDrawable drawable = (BitmapDrawable) resources.getDrawable(ResourceTranslator.getDrawableId("aq_load_animation"));
            animationIcon = drawable.getBitmap();
            this.active = false;
            // Whole frames only: a 336 px strip with 28 px frames gives 12.
            this.frames = animationIcon.getWidth() / FRAME_WIDTH;
        } catch (Throwable thr) {
        }
    }

    /**
     * Sets whether the loading icon should be animated when drawn.
     *
     * @param active {@code true} if it is to be animated, {@code false} if it shouldn't.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Returns whether the icon is set to active.
     *
     * @return {@code true} if it is set to active, {@code false} if not.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Paints the icon.
     *
     * @param canvas Canvas to paint to.
     * @param paintRect The rectangle denoting the area where the icon must be drawn.
     *                 The icon will always be centered in the source rectangle.
     */
    public void paintYourself(Canvas canvas, Rect paintRect) {
        if (animationIcon != null) {
            if (sourceRect == null) {
                // The source rectangle is made once and then only its horizontal edges move.
                sourceRect = new Rect(0, 0, FRAME_WIDTH, animationIcon.getHeight());
            }

            // Centring example: a 100 px wide rectangle at left 10 with 28 px frames gives 10 + 36
            // = 46.
            destinationRect.left = paintRect.left + (paintRect.width() - FRAME_WIDTH) / 2;
            destinationRect.top = paintRect.top + (paintRect.height() - animationIcon.getHeight()) / 2;

            destinationRect.right = destinationRect.left + FRAME_WIDTH;
            destinationRect.bottom = destinationRect.top + animationIcon.getHeight();

            if (active) {
                // The frame comes from the clock rather than a counter, so every draw shows the
                // current frame: with 12 frames the cycle lasts 12 * 80 = 960 ms.
                int step = (int) ((System.currentTimeMillis() / MILLIS_PER_FRAME) % frames);
                // Selects the frame's own columns: step 2 with 28 px frames reads from 56 to 84.
                sourceRect.left = FRAME_WIDTH * step;
                sourceRect.right = sourceRect.left + FRAME_WIDTH;
                canvas.drawBitmap(animationIcon, sourceRect, destinationRect, null);
            }
        }
    }

    /**
     * 0 when no bitmap was loaded.
     */
    public int getMinHeight() {
        return (animationIcon == null) ? 0 : animationIcon.getHeight();
    }

    public void cleanUp() {
        this.animationIcon = null;
    }

    public int getWidth() {
        return FRAME_WIDTH;
    }
}
