/*
 * Sizes and thresholds of the hand-drawn GUI. BasicLayout sets the size multiplicator (device
 * pixels per design pixel) once the display is known; the pixel values below are scaled with it.
 * Several classes copy values into static finals when they load, so the defaults must already be
 * usable.
 */
package com.valtevo.me.client_modules.android.gui_client;

public class GuiSettings {

    /** device pixels per design pixel */
    public static float SIZE_MULTIPLICATOR = 1.0f;

    /** a touch that moves less than this many pixels between down and up can still be a click */
    public static float CLICK_TOLERANCE = 18f;

    /** pixels of scrolling until a fading edge has its full height */
    public static float FADING_EDGE_TRANSIENT_DISTANCE = 60f;

    /** pixels per second a release must move at to start a fling */
    public static float MIN_FLING_SPEED = 200f;

    private GuiSettings() {
    }

    public static void setSizeMultiplicator(float nuMultiplicator) {
        SIZE_MULTIPLICATOR = nuMultiplicator;
        CLICK_TOLERANCE = 18f * nuMultiplicator;
        FADING_EDGE_TRANSIENT_DISTANCE = 60f * nuMultiplicator;
        MIN_FLING_SPEED = 200f * nuMultiplicator;
    }

    /**
     * Design pixels to device pixels, rounded.
     */
    public static int getDDP(int designPixels) {
        return (int) (designPixels * SIZE_MULTIPLICATOR + 0.5f);
    }
}
