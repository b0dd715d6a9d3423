/*
 * Something the store loads, exposing its loading state and letting listeners be added, removed
 * one at a time, or all dropped.
 */
package com.valtevo.me.client_modules.shared.gui.shop;

public interface IShopJob {

    /** 0 idle, 1 queued, 2 loading, 3 done, 4 failed. */
    byte getLoadingState();

    void addJobListener(IShopJobListener nuJobListener);

    void removeJobListener(IShopJobListener toRemove);

    void removeAllJobListeners();
}
