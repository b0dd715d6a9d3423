/*
 * Callback with a single method that receives the direction of a completed pull-to-navigate
 * gesture, given as one of four enum values.
 */
package com.valtevo.me.client_modules.android.widgets;

/**
 * The listener which is called when a user pulls an item to navigate
 * and drops the item.
 */
public interface IPullToNavigateListener {

    /**
     * Denotes the direction in which the user navigated.
     */
    public static enum NavigationDirection {
        UP, DOWN, LEFT, RIGHT
    }

    /**
     * This method is called when a new direction was detected.
     *
     * @param direction The direction into which the user navigated.
     */
    void onNavigate(NavigationDirection direction);
}
