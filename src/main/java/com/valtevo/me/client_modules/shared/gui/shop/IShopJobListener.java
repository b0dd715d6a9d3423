/*
 * Told when a shop job's content changes or its loading state moves.
 */
package com.valtevo.me.client_modules.shared.gui.shop;

public interface IShopJobListener {

    void handleContentChanged(IShopJob changedJob);

    void handleLoadingStatusChanged(IShopJob changedJob, byte oldStatus, byte nuStatus);
}
